package com.amazon.whisperlink.transport;

import unnamed.ServerTransport;
import unnamed.Transport;

/** A server transport on top of another one; by default every call goes to the delegate. */
public abstract class TLayeredServerTransport extends ServerTransport {
    protected ServerTransport delegate;

    protected TLayeredServerTransport(ServerTransport delegate) {
        this.delegate = delegate;
    }

    public ServerTransport getUnderlying() {
        return delegate;
    }

    @Override
    public void listen() {
        delegate.listen();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void interrupt() {
        delegate.interrupt();
    }

    @Override
    protected Transport acceptImpl() {
        return delegate.accept();
    }
}
