package com.amazon.whisperlink.transport.udp;

import com.amazon.whisperlink.util.Log;

import java.net.DatagramSocket;
import java.net.SocketException;

import unnamed.Transport;
import unnamed.TransportException;

/**
 * Holds the datagram socket for the reader and writer. open() creates it only when it is unset,
 * and close() releases it.
 */
public abstract class TUdpBase extends Transport {
    private static final String TAG = "TUdpBase";

    // The IPTOS subfields are partitioned as follows (bits 0-2 are the precedence field)
    private static final int IPTOS_LOWDELAY = 0x10; // minimize delay
    private static final int IPTOS_THROUGHPUT = 0x08; // maximize throughput
    private static final int IPTOS_RELIABILITY = 0x04; // max reliability
    private static final int IPTOS_LOWCOST = 0x02; // minimize cost

    /**
     * volatile because the receive thread checks isOpen() while another thread may close the
     * socket.
     */
    protected volatile DatagramSocket socket = null;

    @Override
    public boolean isOpen() {
        return (socket != null && !socket.isClosed());
    }

    /**
     * Overriding the open method to initialise a datagram socket.
     *
     * @throws TransportException if the socket cannot be opened.
     */
    @Override
    public void open() throws TransportException {
        // A socket set before open(), as TUdpWriter allows, is kept as is.
        if (socket == null) {
            try {
                // Binds to any free local port. The reader publishes that port through getPort.
                socket = new DatagramSocket();
                // Requests the low-delay type of service (0x10). The platform may ignore it.
                socket.setTrafficClass(IPTOS_LOWDELAY);
            } catch (SocketException sex) {
                throw new TransportException("Could not open a datagram socket");
            }
        }
    }

    @Override
    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
            Log.debug(TAG, "Closing the Datagram socket");
        }
    }
}
