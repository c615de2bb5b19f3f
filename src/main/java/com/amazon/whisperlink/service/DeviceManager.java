/*
 * Defines the remote device-manager interface and both ends of calling it. Client turns each Iface
 * method into a ServiceCall.invoke carrying the method name and the arguments. Processor passes an
 * incoming request Protocol and a reply Protocol to ServiceCall.process, which runs the call
 * against a local Iface. Client.Factory lets code that only holds a Protocol create clients.
 */
package com.amazon.whisperlink.service;

import com.amazon.whisperlink.thrift.ServiceCall;

import java.util.List;

import unnamed.ClientFactory;
import unnamed.Protocol;
import unnamed.ServiceProcessor;

/**
 * The device manager service: tells about this device and its services and exchanges service
 * lists with other devices.
 * Iface is the service; Client calls it on a peer through a Protocol, and Processor serves
 * those calls to an Iface (see ServiceCall).
 */
public class DeviceManager {
    public interface Iface {
        Device getFullDeviceInfo();

        void registerUserListener(DeviceCallback callback, boolean oobe);

        void deregisterUserListener(DeviceCallback callback);

        UserInfo getCurrentUserInfo(boolean initialRegistration);

        Description getLocalService(String sid);

        DeviceServices exchangeDeviceServices(DeviceServices deviceServices, String callbackExplorerId);

        DeviceServices getDeviceServices();

        DeviceServices getDeviceServicesBySid(String sid);

        void remoteServicesFound(Device device, List<Description> services, String explorerId);

        void remoteServicesLost(Device device, List<Description> services, String explorerId);

        DeviceCallback getDataExporterFor(String deviceUuid);
    }

    public static class Client extends unnamed.Client implements Iface {
        /**
         * Creates one Client per Protocol, so generic code can build clients without knowing this
         * class.
         */
        public static class Factory implements ClientFactory<Client> {
            @Override
            public Client getClient(Protocol prot) {
                return new Client(prot);
            }
        }

        public Client(Protocol prot) {
            // The same Protocol serves as both input and output, so a request and its reply go
            // through the one Protocol given.
            super(prot, prot);
        }

        @Override
        public Device getFullDeviceInfo() {
            // The result is cast to the declared return type; a result of another type raises
            // ClassCastException here.
            return (Device) call("getFullDeviceInfo");
        }

        @Override
        public void registerUserListener(DeviceCallback callback, boolean oobe) {
            // Void methods ignore whatever call returns.
            call("registerUserListener", callback, oobe);
        }

        @Override
        public void deregisterUserListener(DeviceCallback callback) {
            call("deregisterUserListener", callback);
        }

        @Override
        public UserInfo getCurrentUserInfo(boolean initialRegistration) {
            return (UserInfo) call("getCurrentUserInfo", initialRegistration);
        }

        @Override
        public Description getLocalService(String sid) {
            return (Description) call("getLocalService", sid);
        }

        @Override
        public DeviceServices exchangeDeviceServices(DeviceServices deviceServices, String callbackExplorerId) {
            return (DeviceServices) call("exchangeDeviceServices", deviceServices, callbackExplorerId);
        }

        @Override
        public DeviceServices getDeviceServices() {
            return (DeviceServices) call("getDeviceServices");
        }

        @Override
        public DeviceServices getDeviceServicesBySid(String sid) {
            return (DeviceServices) call("getDeviceServicesBySid", sid);
        }

        @Override
        public void remoteServicesFound(Device device, List<Description> services, String explorerId) {
            call("remoteServicesFound", device, services, explorerId);
        }

        @Override
        public void remoteServicesLost(Device device, List<Description> services, String explorerId) {
            call("remoteServicesLost", device, services, explorerId);
        }

        @Override
        public DeviceCallback getDataExporterFor(String deviceUuid) {
            return (DeviceCallback) call("getDataExporterFor", deviceUuid);
        }

        /**
         * Every wrapper passes its own Iface method name, spelled as declared, and its arguments
         * in declaration order, together with Iface.class, so these strings must stay in step with
         * the interface.
         */
        private Object call(String method, Object... args) {
            return ServiceCall.invoke(this, Iface.class, method, args);
        }
    }

    public static class Processor<I extends Iface> implements ServiceProcessor {
        /**
         * The local implementation that ServiceCall.process runs requests against; fixed at
         * construction.
         */
        private final I iface;

        public Processor(I iface) {
            this.iface = iface;
        }

        @Override
        public boolean process(Protocol in, Protocol out) {
            // Returns ServiceCall.process's result unchanged; this class adds no handling of its
            // own.
            return ServiceCall.process(Iface.class, iface, in, out);
        }
    }
}
