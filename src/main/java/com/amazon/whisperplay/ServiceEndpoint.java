package com.amazon.whisperplay;

import java.util.Map;

/**
 * A service on a device, and the way to call it.
 */
public interface ServiceEndpoint {
    /** Free-form values published with the service. */
    interface ExtendedInfo {
        String getValue(String key);
    }

    String getServiceId();

    String getServiceName();

    int getAccessLevel();

    int getSecurity();

    int getFlags();

    short getVersion();

    boolean isAdvertised();

    /** The uuid of the device the service runs on. */
    String getUuid();

    ExtendedInfo getExtendedInfo();

    <T> T createClient(Class<T> type);

    <T> T createClient(Class<T> type, Map<String, String> options);

    <T> void releaseClientResources(T client);
}
