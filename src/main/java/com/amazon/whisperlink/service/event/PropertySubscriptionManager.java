/*
 * Defines a remote service with three subscription calls, plus the client and server glue around
 * it. A Client turns each Iface call into ServiceCall.invoke with Iface.class, a method name
 * string and the arguments, then casts the returned object to the declared result type. A
 * Processor hands each incoming request, read from one protocol and answered on another, to
 * ServiceCall.process together with the Iface it wraps. Each string a Client passes is the name of
 * the Iface method it implements.
 */
package com.amazon.whisperlink.service.event;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.thrift.ServiceCall;

import java.util.List;

import unnamed.ClientFactory;
import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * A publisher device's service that subscribers subscribe to its properties with.
 * Iface is the service; Client calls it on a peer through a Protocol, and Processor serves
 * those calls to an Iface (see ServiceCall).
 */
public class PropertySubscriptionManager {
    public interface Iface {
        SubscriptionReply subscribeListener(Description publisher, DeviceCallback callback, List<PropertySubscriptionInfo> properties);

        SubscriptionReply renewSubscription(String subscriptionId);

        ResultCode cancelSubscription(String subscriptionId);
    }

    public static class Client extends unnamed.Client implements Iface {
        public static class Factory implements ClientFactory<Client> {
            @Override
            public Client getClient(Protocol prot) {
                return new Client(prot);
            }
        }

        public Client(Protocol prot) {
            // The same protocol serves as both the input and the output of the base client.
            super(prot, prot);
        }

        @Override
        public SubscriptionReply subscribeListener(Description publisher, DeviceCallback callback, List<PropertySubscriptionInfo> properties) {
            // The cast holds only if ServiceCall.invoke returns an object of the declared type;
            // any other type throws ClassCastException here.
            return (SubscriptionReply) call("subscribeListener", publisher, callback, properties);
        }

        @Override
        public SubscriptionReply renewSubscription(String subscriptionId) {
            return (SubscriptionReply) call("renewSubscription", subscriptionId);
        }

        @Override
        public ResultCode cancelSubscription(String subscriptionId) {
            return (ResultCode) call("cancelSubscription", subscriptionId);
        }

        private Object call(String method, Object... args) {
            // The varargs array carries the arguments in the order of the Iface method's
            // parameters.
            return ServiceCall.invoke(this, Iface.class, method, args);
        }
    }

    public static class Processor<I extends Iface> implements ServiceProcessor {
        private final I iface;

        public Processor(I iface) {
            this.iface = iface;
        }

        @Override
        public boolean process(Protocol in, Protocol out) {
            // Returns whatever ServiceCall.process reports for this request.
            return ServiceCall.process(Iface.class, iface, in, out);
        }
    }
}
