package com.amazon.whisperlink.transport;

/**
 * Makes the transports of one communication channel. Factories sort by their TransportFeatures,
 * the most preferred first.
 */
public interface TCommunicationChannelFactory extends Comparable<TCommunicationChannelFactory> {
    boolean isDiscoverable();

    String getCommunicationChannelId();

    void start();

    void stop();

    TransportFeatures getTransportFeatures();
}
