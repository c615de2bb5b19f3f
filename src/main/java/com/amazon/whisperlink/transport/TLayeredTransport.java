/*
 * Base for transports stacked on another: each operation shown here is handed unchanged to the
 * delegate, and subclasses override the ones they change.
 */
package com.amazon.whisperlink.transport;

import unnamed.Transport;

/** A transport on top of another one; by default every call goes to the delegate. */
public abstract class TLayeredTransport extends Transport {
    /**
     * Protected, so subclasses can read or replace it; every forwarded call needs it to be
     * non-null.
     */
    protected Transport delegate;

    protected TLayeredTransport(Transport delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void open() {
        delegate.open();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) {
        return delegate.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        delegate.write(buf, off, len);
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public String getPeerAppId() {
        // The peer's app id always comes from the layer below.
        return delegate.getPeerAppId();
    }
}
