package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import unnamed.Processor;

/** A service or callback that a WPServer hosts. */
public interface WPProcessor {
    /** Which internal channels a processor is served on; DEFAULT means the default one only. */
    enum TransportPermission {
        ALLOW, DENY, DEFAULT
    }

    void initialize();

    void onServerStart();

    void onServerStop();

    Description getDescription();

    Processor createProcessor();

    /** The object in-process callers get as their client (it implements the service's Iface). */
    Object getProcessorImpl();

    TransportPermission allowTransport(TInternalCommunicationChannelFactory channel);

    /** Read/write timeout of its connections in ms; 0 for the channel's default. */
    int getConnectionTimeout();

    boolean isDataProvider();
}
