/*
 * Walks through the SDK end to end and prints what each step returned, asserting nothing beyond
 * the start: bind the platform, host a recorded SimplePlayer, look it up, call it over a
 * Connection, then publish a property and subscribe to it. The Description returned by the lookup
 * is the target of both the connection and the property calls.
 */
package com.amazon.whisperlink;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.services.event.PropertyPublisherUtil;
import com.amazon.whisperlink.services.event.PropertySubscriberUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** README's example: the SDK as an app uses it; prints what each step returned. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WhisperLinkExample {
    @Test
    public void run() throws Exception {
        System.out.println("bind -> platform " + TestPlatform.start().getClass().getSimpleName() + " started");

        // The recorder answers 0.5 to every non-void call, which is the volume printed later.
        SimplePlayer.Iface player = TestPlatform.recorder(SimplePlayer.Iface.class, TestPlatform.calls(), 0.5d);
        TestPlatform.Hosted hosted = new TestPlatform.Hosted("example.player", player, new SimplePlayer.Processor<SimplePlayer.Iface>(player));
        TestPlatform.host(hosted);
        System.out.println("host -> WPServer serving " + hosted.description.getSid());

        Device local = WhisperLinkUtil.getLocalDevice(true);
        // The filter limits the lookup to the local device, where the player was just hosted.
        Description found = WhisperLinkUtil.quickDescriptionLookup(new DescriptionFilter("example.player", local));
        System.out.println("find -> " + found);

        Connection<SimplePlayer.Iface, SimplePlayer.Client> conn = new Connection<SimplePlayer.Iface, SimplePlayer.Client>(
                local, found, new SimplePlayer.Client.Factory());
        // connect returns the client used for the call; getChannel reports the channel the
        // connection went over.
        System.out.println("call getVolume -> " + conn.connect().getVolume() + " (channel " + conn.getChannel() + ")");
        conn.close();

        // The property is registered as idle and then changed to playing before subscribing, so
        // the reply carries the changed value, as the jobs test asserts for volume.
        PropertyPublisherUtil.registerProperties(found, Arrays.asList(new Property("state", "idle")));
        PropertyPublisherUtil.propertiesChanged(found, Arrays.asList(new Property("state", "playing")));
        SubscriptionReply reply = PropertySubscriberUtil.subscribe(new DeviceCallback(local, new Description("example.listener", null, 0, 0, 0, (short) 1)),
                local, found, Arrays.asList(new PropertySubscriptionInfo("state")), false).getReply();
        System.out.println("publish state=playing, subscribe -> result " + reply.result.getValue() + " (0: all subscribed) " + reply.subscribedProperties);
    }
}
