package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.annotation.Concurrency;

import java.util.HashMap;
import java.util.Map;

import unnamed.TransportException;

/**
 * This class contains the list of all the services that are listening on the Memory Transport
 */
@Concurrency.ThreadSafe
public class TWpMemoryServerTransportManager {

    @Concurrency.GuardedBy("this")
    private final Map<String, TWpMemoryServerTransport> listeningServices = new HashMap<String, TWpMemoryServerTransport>();

    TWpMemoryServerTransportManager() {
    }

    /**
     * Adds the server transport to the map so that it can receive all the incoming connections for the service
     */
    public synchronized void addListeningServerTransport(TWpMemoryServerTransport serverTransport) {
        if (serverTransport != null && serverTransport.getService() != null) {
            // Replaces any transport already listening under the same name, so the last listen()
            // wins.
            listeningServices.put(serverTransport.getService(), serverTransport);
        }
    }

    /**
     * Removes the server transport from the listening list
     */
    public synchronized void removeListeningServerTransport(TWpMemoryServerTransport serverTransport) {
        if (serverTransport != null && serverTransport.getService() != null) {
            // Removes only if this transport is still the one registered under its name.
            if (listeningServices.get(serverTransport.getService()) == serverTransport) {
                listeningServices.remove(serverTransport.getService());
            }
        }
    }

    /**
     * Directs the incoming connection for the intended service to its server transport
     */
    public synchronized void addIncomingConnection(String remoteServiceId, TWpMemoryTransport transport)
            throws TransportException {
        if (remoteServiceId == null || transport == null) {
            throw new TransportException(TransportException.UNKNOWN,
                    "Invalid input when adding incoming connection");
        }
        // The peer carries its target service name. A mismatch means it was built for another
        // listener.
        if (!remoteServiceId.equals(transport.getService())) {
            throw new TransportException(TransportException.UNKNOWN,
                    "Service ID's don't match when adding incoming connection");
        }
        if (!listeningServices.containsKey(remoteServiceId)) {
            throw new TransportException(TransportException.NOT_OPEN, "Server socket is not running");
        }
        // Runs under the manager lock. A full backlog holds that lock for the whole 1000 ms offer
        // wait.
        listeningServices.get(remoteServiceId).addIncomingConnection(transport);
    }
}
