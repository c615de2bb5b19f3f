/*
 * Declares the registrar's remote operations once in Iface and wires them both ways. On the
 * calling side, Client implements every Iface method by handing its name and arguments to
 * ServiceCall.invoke over the Protocol it was built with, then casting the Object it gets back. On
 * the serving side, Processor passes the in and out protocols and a local Iface to
 * ServiceCall.process. Neither class keeps state beyond the protocol or implementation given to
 * its constructor.
 */
package com.amazon.whisperlink.service;

import com.amazon.whisperlink.thrift.ServiceCall;

import java.util.List;

import unnamed.ClientFactory;
import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * The registrar service: registers services and callbacks, runs discovery and answers what is known
 * about devices and their services.
 * Iface is the service; Client calls it on a peer through a Protocol, and Processor serves
 * those calls to an Iface (see ServiceCall).
 */
public class Registrar {
    /**
     * Client implements this interface and is not abstract, so a method added here will not
     * compile until Client overrides it too.
     */
    public interface Iface {
        ConnectionInfo getConnectionInfo(String deviceId);

        String getAppId(String sid);

        Description registerService(Description service, List<String> transports);

        void deregisterService(Description service);

        void search(Description filter, List<String> explorers);

        void cancelSearch(List<String> explorers);

        List<String> getAvailableExplorers();

        void addRegistrarListener(DeviceCallback listener);

        void removeRegistrarListener(DeviceCallback listener);

        List<Description> getLocalRegisteredServices();

        List<Device> getKnownDevices(DescriptionFilter filter);

        List<DeviceServices> getAllServices();

        List<Description> getServicesByDevice(Device device);

        void clearDiscoveredCache();

        void whisperlinkConsumerInit(String appId);

        DeviceCallback registerCallback(String clientAppId, String commChannelId, int accessLevel, short version);

        void deregisterCallback(DeviceCallback callback);

        Device getDevice(String uuid);

        void setDiscoverable(boolean discoverable, int duration, List<String> explorers);

        void registerDataExporter(Description exporter, List<String> transports);

        void deregisterDataExporter(Description exporter);

        List<Description> getFilteredServices(DescriptionFilter filter);

        void searchAll(Description filter, List<String> explorers, boolean fullSearch);

        void verifyConnectivity(List<Device> devices);
    }

    /**
     * Needed because each list-returning method casts the Object from call to a parameterized
     * List, which the runtime cannot check.
     */
    @SuppressWarnings("unchecked")
    public static class Client extends unnamed.Client implements Iface {
        /**
         * Builds a Client around a given Protocol, so generic code can obtain clients through
         * ClientFactory.
         */
        public static class Factory implements ClientFactory<Client> {
            @Override
            public Client getClient(Protocol prot) {
                return new Client(prot);
            }
        }

        public Client(Protocol prot) {
            // The same Protocol is handed to the superclass twice, filling both of its Protocol
            // parameters.
            super(prot, prot);
        }

        @Override
        public ConnectionInfo getConnectionInfo(String deviceId) {
            // The reply arrives as Object and is cast to the declared return type; a reply of any
            // other type fails here with a ClassCastException.
            return (ConnectionInfo) call("getConnectionInfo", deviceId);
        }

        @Override
        public String getAppId(String sid) {
            return (String) call("getAppId", sid);
        }

        @Override
        public Description registerService(Description service, List<String> transports) {
            return (Description) call("registerService", service, transports);
        }

        @Override
        public void deregisterService(Description service) {
            // Void operations still go through call and simply drop its result.
            call("deregisterService", service);
        }

        @Override
        public void search(Description filter, List<String> explorers) {
            call("search", filter, explorers);
        }

        @Override
        public void cancelSearch(List<String> explorers) {
            call("cancelSearch", explorers);
        }

        @Override
        public List<String> getAvailableExplorers() {
            return (List<String>) call("getAvailableExplorers");
        }

        @Override
        public void addRegistrarListener(DeviceCallback listener) {
            call("addRegistrarListener", listener);
        }

        @Override
        public void removeRegistrarListener(DeviceCallback listener) {
            call("removeRegistrarListener", listener);
        }

        @Override
        public List<Description> getLocalRegisteredServices() {
            return (List<Description>) call("getLocalRegisteredServices");
        }

        @Override
        public List<Device> getKnownDevices(DescriptionFilter filter) {
            return (List<Device>) call("getKnownDevices", filter);
        }

        @Override
        public List<DeviceServices> getAllServices() {
            return (List<DeviceServices>) call("getAllServices");
        }

        @Override
        public List<Description> getServicesByDevice(Device device) {
            return (List<Description>) call("getServicesByDevice", device);
        }

        @Override
        public void clearDiscoveredCache() {
            call("clearDiscoveredCache");
        }

        @Override
        public void whisperlinkConsumerInit(String appId) {
            call("whisperlinkConsumerInit", appId);
        }

        @Override
        public DeviceCallback registerCallback(String clientAppId, String commChannelId, int accessLevel, short version) {
            // The int and short arguments are autoboxed into the Object varargs array.
            return (DeviceCallback) call("registerCallback", clientAppId, commChannelId, accessLevel, version);
        }

        @Override
        public void deregisterCallback(DeviceCallback callback) {
            call("deregisterCallback", callback);
        }

        @Override
        public Device getDevice(String uuid) {
            return (Device) call("getDevice", uuid);
        }

        @Override
        public void setDiscoverable(boolean discoverable, int duration, List<String> explorers) {
            // The boolean and int are autoboxed the same way.
            call("setDiscoverable", discoverable, duration, explorers);
        }

        @Override
        public void registerDataExporter(Description exporter, List<String> transports) {
            call("registerDataExporter", exporter, transports);
        }

        @Override
        public void deregisterDataExporter(Description exporter) {
            call("deregisterDataExporter", exporter);
        }

        @Override
        public List<Description> getFilteredServices(DescriptionFilter filter) {
            return (List<Description>) call("getFilteredServices", filter);
        }

        @Override
        public void searchAll(Description filter, List<String> explorers, boolean fullSearch) {
            call("searchAll", filter, explorers, fullSearch);
        }

        @Override
        public void verifyConnectivity(List<Device> devices) {
            call("verifyConnectivity", devices);
        }

        /**
         * Hands this client, the Iface class, the method name and the arguments to
         * ServiceCall.invoke. In every caller above, the name string is spelt exactly as the Iface
         * method's name, and zero-argument methods pass an empty array.
         */
        private Object call(String method, Object... args) {
            return ServiceCall.invoke(this, Iface.class, method, args);
        }
    }

    /**
     * The type parameter lets a Processor be built around any Iface implementation while keeping
     * its concrete type.
     */
    public static class Processor<I extends Iface> implements ServiceProcessor {
        private final I iface;

        public Processor(I iface) {
            this.iface = iface;
        }

        @Override
        public boolean process(Protocol in, Protocol out) {
            // Passes both protocols, Iface.class and the held implementation to
            // ServiceCall.process, and returns its boolean unchanged.
            return ServiceCall.process(Iface.class, iface, in, out);
        }
    }
}
