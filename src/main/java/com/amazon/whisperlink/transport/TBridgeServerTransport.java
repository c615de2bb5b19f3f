package com.amazon.whisperlink.transport;

import unnamed.ServerTransport;

/** Server end of a bridge service; its connections pass through unchanged (see TBridgeTransport). */
public class TBridgeServerTransport extends TLayeredServerTransport {
    public TBridgeServerTransport(ServerTransport delegate) {
        super(delegate);
    }
}
