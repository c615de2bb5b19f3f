/*
 * Answers subscribe, renew and cancel requests against the property values held by a
 * PropertyBrokerService. A subscription is an in-memory entry keyed by a random UUID, recording
 * the publisher sid, the chosen keys and an expiry one hour ahead. Renewal pushes the expiry
 * forward and cancellation deletes the entry. Each successful reply lists the chosen keys with the
 * values the broker holds at that moment. Expired entries are dropped lazily, when a new
 * subscription is made or when an expired id is renewed.
 */
package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.PropertySubscriptionManager;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.service.event.SubscriptionResult;
import com.amazon.whisperlink.service.event.SubscriptionResultReason;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ServiceProcessor;

/**
 * The subscription manager (system service "amzn.wpen.sub"): subscribes callers to a local
 * publisher's properties; each reply carries the subscribed properties' current values.
 */
public class PropertySubscriptionManagerService extends DefaultSystemService implements PropertySubscriptionManager.Iface {
    /**
     * A requested key equal to this string stands for every key the publisher has registered.
     */
    static final String ALL_AVAILABLE_PROPERTIES = "com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour.
     */
    static final long SUBSCRIPTION_DURATION_MS = 60 * 60 * 1000;
    private final PropertyBrokerService broker;
    private final Map<String, Entry> subscriptions = new ConcurrentHashMap<String, Entry>();

    private static class Entry {
        final String publisherSid;
        final List<String> keys;
        /**
         * volatile so that a renewal's new expiry is seen by threads that purge or renew the same
         * entry.
         */
        volatile long expiresAt;

        Entry(String publisherSid, List<String> keys) {
            this.publisherSid = publisherSid;
            this.keys = keys;
            this.expiresAt = System.currentTimeMillis() + SUBSCRIPTION_DURATION_MS;
        }
    }

    PropertySubscriptionManagerService(PropertyBrokerService broker) {
        this.broker = broker;
    }

    @Override
    public Description getSystemServiceDescription() {
        return PropertySubscriberUtil.getPropertySubscriptionManagerDescription();
    }

    @Override
    public ServiceProcessor createProcessor() {
        return new PropertySubscriptionManager.Processor<PropertySubscriptionManager.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public SubscriptionReply subscribeListener(Description publisher, DeviceCallback callback, List<PropertySubscriptionInfo> infos) {
        SubscriptionReply reply = new SubscriptionReply();
        // Null means the publisher has no registered properties. An empty map does not take this
        // path; it ends in the PROPERTY_NOT_EXPOSED reply below. A null infos list throws at the
        // loop.
        Map<String, String> values = broker.getProperties(publisher.getSid());
        if (values == null) {
            reply.setResult(SubscriptionResult.NO_PROPERTIES_SUBSCRIBED);
            reply.setReason(SubscriptionResultReason.PUBLISHER_NOT_PRESENT);
            return reply;
        }
        List<String> keys = new ArrayList<String>();
        boolean missing = false;
        // Duplicates are dropped and first-seen order is kept. For example, with publisher keys
        // [a, b, c] and requests [b, ALL, x], keys goes [b], then [a, b, c], and x sets missing.
        for (PropertySubscriptionInfo info : infos) {
            if (ALL_AVAILABLE_PROPERTIES.equals(info.key)) {
                // Removing first and then appending avoids duplicates and leaves the whole list in
                // the publisher's order, since every key chosen earlier is one of the publisher's.
                keys.removeAll(values.keySet());
                keys.addAll(values.keySet());
            } else if (values.containsKey(info.key)) {
                if (!keys.contains(info.key)) {
                    keys.add(info.key);
                }
            } else {
                missing = true;
            }
        }
        // Reached when infos is empty or when every requested key is unknown.
        if (keys.isEmpty()) {
            reply.setResult(SubscriptionResult.NO_PROPERTIES_SUBSCRIBED);
            reply.setReason(SubscriptionResultReason.PROPERTY_NOT_EXPOSED);
            return reply;
        }
        // This is the only sweep over all entries; without it, abandoned subscriptions would stay
        // in the map.
        purgeExpired();
        String id = UUID.randomUUID().toString();
        subscriptions.put(id, new Entry(publisher.getSid(), keys));
        fill(reply, id, values, keys);
        // Any unknown key turns the result into a partial one, even when every known key was
        // granted.
        reply.setResult(missing ? SubscriptionResult.FEW_PROPERTIES_SUBSCRIBED : SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED);
        reply.setReason(missing ? SubscriptionResultReason.PROPERTY_NOT_EXPOSED : SubscriptionResultReason.ALL_PROPERTIES_AVAILABLE);
        return reply;
    }

    @Override
    public SubscriptionReply renewSubscription(String subscriptionId) {
        SubscriptionReply reply = new SubscriptionReply();
        Entry entry = subscriptionId == null ? null : subscriptions.get(subscriptionId);
        // An expired id is removed and treated as unknown, so renewal cannot revive it.
        if (entry != null && entry.expiresAt <= System.currentTimeMillis()) {
            subscriptions.remove(subscriptionId);
            entry = null;
        }
        Map<String, String> values = entry == null ? null : broker.getProperties(entry.publisherSid);
        if (values == null) {
            reply.setResult(SubscriptionResult.RENEWAL_FAILURE);
            // Tells an unknown or expired id apart from a publisher that has since deregistered.
            // In the second case the entry stays in the map until it expires.
            reply.setReason(entry == null ? SubscriptionResultReason.SUBSCRIPTION_ID_INVALID : SubscriptionResultReason.PUBLISHER_NOT_PRESENT);
            return reply;
        }
        // The expiry stored here and the one fill reports come from separate clock reads, so they
        // can differ by a few milliseconds.
        entry.expiresAt = System.currentTimeMillis() + SUBSCRIPTION_DURATION_MS;
        // Values are read again for the keys fixed at subscribe time; fill puts null for any of
        // those keys the broker no longer holds.
        fill(reply, subscriptionId, values, entry.keys);
        reply.setResult(SubscriptionResult.RENEWED);
        reply.setReason(SubscriptionResultReason.RENEWAL_SUCCESSFUL);
        return reply;
    }

    @Override
    public ResultCode cancelSubscription(String subscriptionId) {
        // Returns SUCCESSFUL only when an entry was actually removed, so cancelling the same id
        // twice fails the second time. An expired entry that has not yet been purged still counts
        // as present.
        return subscriptionId != null && subscriptions.remove(subscriptionId) != null
                ? ResultCode.SUCCESSFUL : ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        // ConcurrentHashMap iterators support remove and do not throw when other threads change
        // the map during the sweep.
        for (Iterator<Entry> it = subscriptions.values().iterator(); it.hasNext();) {
            if (it.next().expiresAt <= now) {
                it.remove();
            }
        }
    }

    /**
     * Builds the reply's property list in the order of keys, pairing each key with the value in
     * the given map.
     */
    private static void fill(SubscriptionReply reply, String id, Map<String, String> values, List<String> keys) {
        reply.setSubscriptionId(id);
        reply.setExpirationTimeInMillis(System.currentTimeMillis() + SUBSCRIPTION_DURATION_MS);
        List<Property> props = new ArrayList<Property>();
        for (String key : keys) {
            props.add(new Property(key, values.get(key)));
        }
        reply.setSubscribedProperties(props);
    }
}
