package com.amazon.whisperlink.transport;

import unnamed.ServerTransport;
import unnamed.Transport;

/** A channel between services on this device, addressed by service id. */
public interface TInternalCommunicationChannelFactory extends TCommunicationChannelFactory {
    Transport getTransport(String remoteServiceId, int readWriteTimeout);

    Transport getSecureTransport(String remoteServiceId, int readWriteTimeout);

    ServerTransport getServerTransport(String localServiceId, int readWriteTimeout);

    ServerTransport getSecureServerTransport(String localServiceId, int readWriteTimeout);
}
