package com.amazon.whisperlink.transport;

import unnamed.ServerTransport;
import unnamed.Transport;

/**
 * Server end of the object-cache channel: the server registers its implementation object instead
 * of listening, so nothing is ever accepted here.
 */
public class TWpObjectCacheServerTransport extends ServerTransport {
    private final Object lock = new Object();
    private boolean closed;

    @Override
    public void listen() {
    }

    /** Waits until closed, then returns null. */
    @Override
    protected Transport acceptImpl() {
        synchronized (lock) {
            while (!closed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }
}
