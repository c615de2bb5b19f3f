/*
 * Stand-in for the TV-control library's device service: one way of talking to a found device,
 * with its name, its description and the capabilities it has. Each discovery path brings its own
 * kind (here, the stand-in TV's).
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceDescription;

import java.util.List;

public abstract class DeviceService {

    /** Kinds of pairing a device may ask for; the stand-in TV asks for none. */
    public enum PairingType {
    }

    private final String serviceName;
    private final ServiceDescription serviceDescription;
    private final List<String> capabilities;

    protected DeviceService(String serviceName, ServiceDescription serviceDescription, List<String> capabilities) {
        this.serviceName = serviceName;
        this.serviceDescription = serviceDescription;
        this.capabilities = capabilities;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    /** Asks the device to answer; called off the main thread. True when it answers. */
    public abstract boolean connect();
}
