/*
 * Creates in-process transports for the "memory" channel: every client and server transport it
 * hands out shares one static registry of listening services, so a client built for a service name
 * reaches the server transport listening under that name in the same process. Non-positive
 * timeouts become a three-hour default, and secure requests get the same plain transports.
 */
package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;

import unnamed.ServerTransport;
import unnamed.Transport;

public class TWpMemoryChannelFactory implements TInternalCommunicationChannelFactory {

    private static final String COMM_CHANNEL_ID = "memory";
    private static final int PRIORITY = 1;
    /**
     * 3 * 60 * 60 * 1000 ms = 10,800,000 ms, or three hours; used whenever a caller passes zero or
     * a negative timeout.
     */
    private static final int DEFAULT_READ_WRITE_TIMEOUT = 3 * 60 * 60 * 1000;

    /**
     * Static, so transports from any instance of this factory register and connect through the
     * same map of service names.
     */
    private static final TWpMemoryServerTransportManager serverTransportManager = new TWpMemoryServerTransportManager();

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    @Override
    public Transport getTransport(String remoteServiceId, int readWriteTimeout) {
        if (readWriteTimeout <= 0) {
            readWriteTimeout = DEFAULT_READ_WRITE_TIMEOUT;
        }
        // The true flag marks the initiating side: opening it builds a peer and hands that peer to
        // the registry.
        return new TWpMemoryTransport(serverTransportManager, remoteServiceId, readWriteTimeout, true);
    }

    @Override
    public Transport getSecureTransport(String remoteServiceId, int readWriteTimeout) {
        return getTransport(remoteServiceId, readWriteTimeout);
    }

    @Override
    public ServerTransport getServerTransport(String localServiceName, int readWriteTimeout) {
        if (readWriteTimeout <= 0) {
            readWriteTimeout = DEFAULT_READ_WRITE_TIMEOUT;
        }
        return new TWpMemoryServerTransport(serverTransportManager, localServiceName, readWriteTimeout);
    }

    @Override
    public ServerTransport getSecureServerTransport(String localServiceId, int readWriteTimeout) {
        return getServerTransport(localServiceId, readWriteTimeout);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        TransportFeatures transportFeatures = new TransportFeatures();
        transportFeatures.setPriority(PRIORITY);
        return transportFeatures;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory other) {
        return getTransportFeatures().compareTo(other.getTransportFeatures());
    }
}
