package com.amazon.whisperlink.thrift.impl;

import com.amazon.whisperplay.ServiceEndpoint;

import java.io.IOException;

/**
 * Turns a ServiceEndpoint into text and back, for sending it in a call.
 */
public interface EndpointSerializer {
    String serialize(ServiceEndpoint endpoint) throws IOException;

    ServiceEndpoint deserialize(String text) throws IOException;
}
