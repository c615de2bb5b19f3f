package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.thrift.ConnectionV2;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Map;

/**
 * Connects a client of type T to the service an endpoint stands for, on the device its uuid names
 * (known to the registrar, or this device).
 */
public class EndpointConnection<T> {
    /** Option key: read timeout in ms. */
    public static final String OPTION_READ_TIMEOUT = "readTimeout";
    /** Option key: idle time in ms after which the connection is closed. */
    public static final String OPTION_IDLE_TIMEOUT = "idleTimeout";
    private final ServiceEndpointImpl endpoint;
    private final Class<T> type;

    public EndpointConnection(ServiceEndpointImpl endpoint, Class<T> type) {
        this.endpoint = endpoint;
        this.type = type;
    }

    public T connect(Map<String, String> options) {
        Device device = WhisperLinkUtil.isLocalDevice(endpoint.getUuid())
                ? WhisperLinkUtil.getLocalDevice(true) : WhisperLinkUtil.getDevice(endpoint.getUuid());
        if (device == null) {
            throw new WPTException(1003, "Device of the endpoint is not known: " + endpoint.getUuid());
        }
        Description service = new Description(endpoint.getServiceId(), endpoint.getServiceName(),
                endpoint.getAccessLevel(), endpoint.getSecurity(), endpoint.getFlags(), endpoint.getVersion());
        ConnectionV2<T> connection = new ConnectionV2<T>(device, service, type, null, new ServiceEndpointImplSerializer());
        ConnectionOptions.Builder builder = new ConnectionOptions.Builder();
        if (options != null && options.get(OPTION_READ_TIMEOUT) != null) {
            builder.readTimeout(Integer.parseInt(options.get(OPTION_READ_TIMEOUT)));
        }
        if (options != null && options.get(OPTION_IDLE_TIMEOUT) != null) {
            builder.idleTimeout(Integer.parseInt(options.get(OPTION_IDLE_TIMEOUT)));
        }
        return connection.connect(builder.build());
    }
}
