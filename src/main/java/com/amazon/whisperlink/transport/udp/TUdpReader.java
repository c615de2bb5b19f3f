package com.amazon.whisperlink.transport.udp;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import unnamed.TransportException;

/**
 * Receives datagrams on one background thread into a 64 KiB buffer. read() drains the bytes
 * between nextReadPosition and the buffer position, so datagram boundaries are not kept.
 */
public class TUdpReader extends TUdpBase {
    private static final String TAG = "TUdpReader";
    // Calling shutdown method with this timeout to make the threads quit gracefully.
    private static final long TOTAL_SHUTDOWN_TIMEOUT = 5000L;
    private static final long TIME_BEFORE_FORCE_SHUTDOWN = 2000L;

    // There will be only one thread that should be enough to receive all the UDP requests.
    // This is not a thread pool, so there will be only one thread for receiving UDP requests even though there are multiple clients.
    private static final int NUM_EXECUTOR_THREADS = 1;

    private static final int BUFFER_SIZE = 65536; // Maximum UDP packet size allowed.

    private final Object bufferProtector = new Object();
    private ByteBuffer buffer;
    /**
     * Invariant: 0 <= nextReadPosition <= buffer.position(). The bytes in between are unread.
     */
    private int nextReadPosition;

    private TaskExecutor executor = new TaskExecutor(TAG);

    /**
     * A task to continuously read from the UDP receive socket queue.
     */
    private class ContinuousReceiveTask extends TaskExecutor.Task {
        private volatile boolean stopped = false;

        public ContinuousReceiveTask() {
            super(TAG + "-Receive");
        }

        @Override
        protected void doRun() {
            byte[] messageBuf = new byte[BUFFER_SIZE];
            while (!stopped) {
                // Need to re-init the packet for every iteration of the loop.
                // Failure to do so can lead to some really weird bytes caused by earlier messages
                // that has been overwritten due to short length of the current packet.
                DatagramPacket receivePacket = new DatagramPacket(messageBuf, messageBuf.length);
                try {
                    // Blocks until a datagram arrives. Closing the socket makes it throw, which
                    // ends the loop below.
                    socket.receive(receivePacket);
                    int packetLength = receivePacket.getLength();
                    if (packetLength > 0) {
                        synchronized (bufferProtector) {
                            final int oldPosition = buffer.position();
                            // Example: position 60000, nextReadPosition 50000, and an 8000-byte
                            // packet leaves only 5536 bytes free. Compacting moves the 10000
                            // unread bytes to the start, so position becomes 10000 and 55536 bytes
                            // are free.
                            if (packetLength > buffer.remaining()) // Not enough space
                            {
                                ((Buffer) buffer).limit(buffer.position());
                                ((Buffer) buffer).position(nextReadPosition);
                                buffer.compact();
                                nextReadPosition = 0;
                            }
                            // This check only logs. The put below then throws
                            // BufferOverflowException and the packet is dropped.
                            if (packetLength > buffer.remaining()) // Still not enough space
                            {
                                // Log the error and discard the message
                                Log.error(TAG, "Discarding UDP packet as the size is larger than buffer." +
                                        " Buffer Size :" + BUFFER_SIZE +
                                        ". Received Packet Size :" + packetLength);
                            }
                            try {
                                buffer.put(receivePacket.getData(), 0, packetLength);
                            } catch (BufferOverflowException ex) {
                                Log.error(TAG, "BufferOverflow: Discarding UDP packet as the size is larger than buffer." +
                                        " Buffer Size :" + BUFFER_SIZE +
                                        ". Received Packet Size :" + packetLength);
                            }
                            // Readers are woken only when bytes were actually added.
                            if (oldPosition != buffer.position()) {
                                bufferProtector.notifyAll();
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception after close is the normal stop path. Other exceptions are
                    // logged and the loop continues.
                    if (!isOpen()) {
                        stopped = true;
                        Log.debug(TAG, "Socket closed already. Stopping continuous receive thread");
                    } else {
                        Log.error(TAG, "Exception when reading data from UDP Socket", e);
                    }
                }
            }
            // A reader blocked in read() wakes up and returns 0 once the receiver ends.
            synchronized (bufferProtector) {
                bufferProtector.notifyAll();
            }
        }

        @Override
        public void interrupt() {
            stopped = true;
            // Closing the socket unblocks the pending receive().
            socket.close();
        }
    }

    ByteBuffer getCopyOfUnderlyingBuffer() {
        synchronized (bufferProtector) {
            return buffer.duplicate();
        }
    }

    DatagramSocket getUnderlyingSocket() {
        return socket;
    }

    int getNextReadPosition() {
        return nextReadPosition;
    }

    int getAvailableBytes() {
        synchronized (bufferProtector) {
            return buffer.position() - nextReadPosition;
        }
    }

    public TUdpReader() {
        super();
        synchronized (bufferProtector) {
            buffer = ByteBuffer.wrap(new byte[BUFFER_SIZE]);
            nextReadPosition = buffer.position();
        }
    }

    public int read(byte[] messageBody, int start, int length) {
        int bytesRead = 0;
        // Can't use multiple threads to read from The Reader with this design.
        synchronized (bufferProtector) {
            // Waits only once. A wakeup with no new data returns 0 instead of waiting again.
            if (getAvailableBytes() <= 0) // No unread data in the buffer yet.
            {
                try {
                    bufferProtector.wait();
                } catch (InterruptedException e) {
                    Log.debug(TAG, "Exception when waiting for the data to become available");
                }
                if (getAvailableBytes() <= 0) {
                    // Woken up without new data, e.g. the receiver stopped.
                    return bytesRead;
                }
            }
            int availableBytes = getAvailableBytes();
            int position = buffer.position();
            ((Buffer) buffer).position(nextReadPosition);
            // For example, asking for 100 bytes with 40 available copies 40.
            bytesRead = (length <= availableBytes) ? length : availableBytes;
            buffer.get(messageBody, start, bytesRead);
            // Advances the read mark, then restores the position so the receiver keeps appending
            // at the end.
            nextReadPosition = buffer.position();
            ((Buffer) buffer).position(position);
        }
        return bytesRead;
    }

    public void write(byte[] bytes, int offset, int length) {
        throw new UnsupportedOperationException("Write operation is not supported on an UDP Server Socket");
    }

    @Override
    public void open() throws TransportException {
        super.open();
        // The socket must exist before the task starts, because the task receives on it
        // immediately.
        executor.initialize(NUM_EXECUTOR_THREADS);
        executor.execute(new ContinuousReceiveTask());
    }

    public void flush() {
    }

    int getPort() {
        // Needs an open reader, because socket is null before open() and after close().
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        super.close();
        // The socket is closed first so that the blocked receive() throws and the task can exit
        // within the 2000 ms and 5000 ms passed here.
        executor.shutDown(TIME_BEFORE_FORCE_SHUTDOWN, TOTAL_SHUTDOWN_TIMEOUT);
    }
}
