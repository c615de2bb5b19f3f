/*
 * Bundles a subscription manager's reply with the renewer, publisher device and publisher
 * description it belongs to; only the reply is exposed through a getter.
 */
package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.SubscriptionReply;

/** A subscription to a publisher's properties: the manager's reply and, if set up, its renewer. */
public class Subscription {
    private final SubscriptionReply reply;
    private final WPENSubscriptionRenewer renewer;
    private final Device publisherDevice;
    private final Description publisher;

    public Subscription(SubscriptionReply reply, WPENSubscriptionRenewer renewer, Device publisherDevice, Description publisher) {
        this.reply = reply;
        this.renewer = renewer;
        this.publisherDevice = publisherDevice;
        this.publisher = publisher;
    }

    public SubscriptionReply getReply() {
        return reply;
    }
}
