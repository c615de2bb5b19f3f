package com.amazon.whisperlink.transport;

import unnamed.ServerTransport;
import unnamed.Transport;

/**
 * Server end of the object-cache channel: the server registers its implementation object instead
 * of listening, so nothing is ever accepted here.
 */
public class TWpObjectCacheServerTransport extends ServerTransport {
    @Override
    public void listen() {
    }

    @Override
    protected Transport acceptImpl() {
        return null;
    }

    @Override
    public void close() {
    }
}
