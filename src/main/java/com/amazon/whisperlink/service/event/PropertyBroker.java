/*
 * Declares the broker's operations in Iface, each naming a publisher Description and a Device, and
 * most also carrying a list of Property values. They are wired as the other services here are:
 * Client forwards by name through ServiceCall.invoke on one Protocol, and Processor passes
 * incoming calls with a local Iface to ServiceCall.process. Every operation returns void.
 */
package com.amazon.whisperlink.service.event;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.thrift.ServiceCall;

import java.util.List;

import unnamed.ClientFactory;
import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * The local broker that publishers register their properties with and report changes to.
 * Iface is the service; Client calls it on a peer through a Protocol, and Processor serves
 * those calls to an Iface (see ServiceCall).
 */
public class PropertyBroker {
    /**
     * Client implements this interface and is not abstract, so any method added here also needs a
     * forwarding override in Client.
     */
    public interface Iface {
        void publisherPropertiesChanged(Description publisher, List<Property> properties, Device originatingDevice);

        void deregisterAllProperties(Description publisher, Device publisherDevice);

        void registerProperties(Description publisher, List<Property> properties, Device publisherDevice);

        void registerExtendedProperties(Description publisher, List<Property> properties, Device publisherDevice);
    }

    public static class Client extends unnamed.Client implements Iface {
        public static class Factory implements ClientFactory<Client> {
            @Override
            public Client getClient(Protocol prot) {
                return new Client(prot);
            }
        }

        public Client(Protocol prot) {
            super(prot, prot);
        }

        @Override
        public void publisherPropertiesChanged(Description publisher, List<Property> properties, Device originatingDevice) {
            // The whole list goes into the varargs array as a single argument, next to the
            // publisher and device.
            call("publisherPropertiesChanged", publisher, properties, originatingDevice);
        }

        @Override
        public void deregisterAllProperties(Description publisher, Device publisherDevice) {
            call("deregisterAllProperties", publisher, publisherDevice);
        }

        @Override
        public void registerProperties(Description publisher, List<Property> properties, Device publisherDevice) {
            call("registerProperties", publisher, properties, publisherDevice);
        }

        @Override
        public void registerExtendedProperties(Description publisher, List<Property> properties, Device publisherDevice) {
            call("registerExtendedProperties", publisher, properties, publisherDevice);
        }

        /**
         * Returns whatever ServiceCall.invoke gives, which every caller here discards.
         */
        private Object call(String method, Object... args) {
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
            return ServiceCall.process(Iface.class, iface, in, out);
        }
    }
}
