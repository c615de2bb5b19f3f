/*
 * Factory of the in-process "cache" channel. Its client transports carry no bytes and only name a
 * service, so secure and plain variants return the same kind of object. Its server transports
 * accept nothing, and start and stop have no work to do.
 */
package com.amazon.whisperlink.transport;

import unnamed.ServerTransport;
import unnamed.Transport;

/** The "cache" internal channel: calls to services hosted in this process (TWpObjectCacheTransport). */
public class TWpObjectCacheChannelFactory implements TInternalCommunicationChannelFactory {
    public static final String COMM_CHANNEL_ID = "cache";

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        // Priority 0 sorts this channel ahead of any channel with a higher priority value,
        // including those left at the default.
        TransportFeatures features = new TransportFeatures();
        features.setPriority(0);
        return features;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory other) {
        // Order depends only on the two factories' transport features.
        return getTransportFeatures().compareTo(other.getTransportFeatures());
    }

    @Override
    public Transport getTransport(String remoteServiceId, int readWriteTimeout) {
        // The timeout is unused, and each call returns a new transport for the named service.
        return new TWpObjectCacheTransport(remoteServiceId);
    }

    @Override
    public Transport getSecureTransport(String remoteServiceId, int readWriteTimeout) {
        return getTransport(remoteServiceId, readWriteTimeout);
    }

    @Override
    public ServerTransport getServerTransport(String localServiceId, int readWriteTimeout) {
        return new TWpObjectCacheServerTransport();
    }

    @Override
    public ServerTransport getSecureServerTransport(String localServiceId, int readWriteTimeout) {
        return getServerTransport(localServiceId, readWriteTimeout);
    }
}
