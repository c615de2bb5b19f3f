/*
 * Receives in-process connections for one service name. listen registers it in the shared
 * registry, which pushes each connecting client's peer into a bounded queue, and acceptImpl blocks
 * on that queue and opens what it takes. close unregisters, clears the running flag and drops a
 * poison marker into the queue so a blocked accept wakes and returns null; interrupt does the same
 * through close.
 */
package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.ServerTransport;
import unnamed.Transport;
import unnamed.TransportException;

public class TWpMemoryServerTransport extends ServerTransport {

    private static final String TAG = "TWpMemoryServerTransport";
    private static final int BACKLOG_CAPACITY = 200;
    private static final long CONNECTION_OFFER_POLL_TIMEOUT = 1000;
    /**
     * Sentinel compared by identity; it is never opened or returned to a caller.
     */
    private static final TWpMemoryTransport POISON_TRANSPORT = new TWpMemoryTransport(null, "poison", 0, false);

    private final TWpMemoryServerTransportManager serverTransportManager;
    private final String service;
    /**
     * Holds peers handed over by the registry until they are accepted; at most 200 may wait.
     */
    private BlockingQueue<TWpMemoryTransport> incomingConnections = new LinkedBlockingQueue<TWpMemoryTransport>(BACKLOG_CAPACITY);
    private int readWriteTimeout;

    private volatile boolean isRunning = false;

    TWpMemoryServerTransport(TWpMemoryServerTransportManager serverTransportManager, String service, int readWriteTimeout) {
        this.serverTransportManager = serverTransportManager;
        this.service = service;
        this.readWriteTimeout = readWriteTimeout;
    }

    @Override
    public void listen() {
        isRunning = true;
        // Registration is keyed by service name, so a later listener under the same name replaces
        // this one in the registry.
        serverTransportManager.addListeningServerTransport(this);
    }

    @Override
    public void close() {
        if (isRunning) {
            Log.debug(TAG, "Closing server transport " + service);
            serverTransportManager.removeListeningServerTransport(this);
            isRunning = false;
            // offer does not block; the marker wakes a thread waiting in take().
            incomingConnections.offer(POISON_TRANSPORT);
        }
    }

    @Override
    public void interrupt() {
        close();
    }

    @Override
    protected Transport acceptImpl() throws TransportException {
        if (!isRunning) {
            throw new TransportException(TransportException.NOT_OPEN, "Server socket is not running");
        }
        try {
            TWpMemoryTransport transport = incomingConnections.take();
            // The isRunning check also discards a real connection taken after close ran, and the
            // else branch then clears the rest of the queue.
            if (isRunning && transport != POISON_TRANSPORT) {
                // The accepting side's timeout replaces the one the client-side peer was created
                // with.
                transport.setReadWriteTimeout(readWriteTimeout);
                transport.open();
                return transport;
            } else {
                // Poison pill received. Clear all the pending connections for this server transport.
                incomingConnections.clear();
            }
        } catch (InterruptedException e) {
            Log.info(TAG, "Server socket interrupted");
        }
        return null;
    }

    public void addIncomingConnection(TWpMemoryTransport transport) throws TransportException {
        if (!isRunning) {
            throw new TransportException(TransportException.NOT_OPEN, "Server socket is not running");
        }
        try {
            // With 200 peers already waiting, the caller blocks up to one second for space and
            // then fails as busy.
            if (!incomingConnections.offer(transport, CONNECTION_OFFER_POLL_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new TransportException("Connection failed. Server transport is busy.");
            }
        } catch (InterruptedException e) {
            throw new TransportException("Interrupted when making connection");
        } catch (NullPointerException e) {
            throw new TransportException("Transport is null");
        }
    }

    public String getService() {
        return service;
    }
}
