package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

import unnamed.ServerTransport;
import unnamed.Transport;
import unnamed.TransportException;

/** A channel to other devices, addressed by a Route. */
public interface TExternalCommunicationChannelFactory extends TCommunicationChannelFactory {
    void onNetworkConnected();

    void onNetworkDisconnected();

    boolean isChannelReady();

    boolean isAvailableOnSleep();

    Transport getTransport(TransportOptions options);

    Transport getSecureTransport(TransportOptions options);

    ServerTransport getServerTransport();

    ServerTransport getSecureServerTransport();

    /** How a peer reaches the given (open) transport's local end, as a URI string. */
    String getLocalTransportConnInfo(Transport transport) throws TransportException;

    /** This device's route on the channel, or null when it has none. */
    Route getLocalConnInfo();

    String getServerTransportConnInfo(ServerTransport serverTransport, boolean secure);

    boolean supportInterface(String iface);

    String getConnectionMetadata(Route connInfo);

    Route getRouteFromConnectionMetadata(String connMetadata, Transport transport);

    Route parseRoute(String connInfo) throws TransportException;
}
