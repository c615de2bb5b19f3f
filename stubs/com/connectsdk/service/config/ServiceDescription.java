/*
 * Stand-in for the TV-control library's service description: where a found service lives and the
 * platform object behind it, if its discovery path has one.
 */
package com.connectsdk.service.config;

public class ServiceDescription {

    private final String ipAddress;
    private final Object device;

    public ServiceDescription(String ipAddress, Object device) {
        this.ipAddress = ipAddress;
        this.device = device;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Object getDevice() {
        return device;
    }
}
