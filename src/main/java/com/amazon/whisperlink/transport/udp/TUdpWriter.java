/*
 * Sends datagrams to one remote address: write() only appends bytes to a 64 KiB buffer, and
 * flush() sends everything appended since the last flush as one packet and then empties the
 * buffer. Both methods lock the same object so a flush never sees a half-appended message, and
 * checked failures leave both methods as unchecked throws.
 */
package com.amazon.whisperlink.transport.udp;

import com.amazon.whisperlink.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import unnamed.TransportException;

public class TUdpWriter extends TUdpBase {
    private static final String TAG = "TUdpWriter";
    private static final int BUFFER_SIZE = 65536; // Maximum UDP packet size allowed.

    // Since we override both the write function and flush function, we need an atomic operation.
    private final Object bufferProtector = new Object();
    /**
     * Accumulates written bytes; its position marks the end of unsent data.
     */
    private ByteBuffer buffer;

    protected InetSocketAddress remoteAddress;

    TUdpWriter(String remoteHost, int remotePort, DatagramSocket senderSocket) {
        if (StringUtil.isEmpty(remoteHost)) {
            throw new IllegalArgumentException("Remote host cannot be null");
        }
        // InetSocketAddress tries to resolve a host name here, and a port outside 0 to 65535
        // throws IllegalArgumentException.
        remoteAddress = new InetSocketAddress(remoteHost, remotePort);
        // With a null socket, TUdpBase.open() creates one.
        this.socket = senderSocket; // This can be set later if it is given null as an input.
        synchronized (bufferProtector) {
            buffer = ByteBuffer.wrap(new byte[BUFFER_SIZE]);
        }
    }

    public TUdpWriter(String remoteHost, int remotePort) {
        this(remoteHost, remotePort, null);
    }

    ByteBuffer getCopyOfUnderlyingBuffer() {
        synchronized (bufferProtector) {
            return buffer.duplicate();
        }
    }

    public int read(byte[] messageBody, int start, int length) {
        // Can't read on a UDP Client.
        throw new UnsupportedOperationException("Read is not supported on an UDP Client");
    }

    public void write(byte[] messageBody, int offset, int length) {
        try {
            // Buffer the messages till we get a flush
            synchronized (bufferProtector) {
                try {
                    // ByteBuffer.put copies nothing if length exceeds the remaining space, so the
                    // buffer keeps its earlier bytes.
                    buffer.put(messageBody, offset, length);
                } catch (BufferOverflowException ex) {
                    throw new TransportException("Messages more than " + BUFFER_SIZE + " are not supported. Failed message size :" + length);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void flush() {
        try {
            synchronized (bufferProtector) {
                try {
                    ((Buffer) buffer).flip();
                    // After flip the limit equals the bytes written: writes of 10 and 20 bytes
                    // give one 30-byte packet, and an empty buffer gives a zero-length packet.
                    final int packetSize = buffer.limit();
                    byte[] messageBody = new byte[packetSize];
                    buffer.get(messageBody, 0, packetSize);
                    DatagramPacket sendPacket = new DatagramPacket(messageBody, 0, packetSize, remoteAddress);
                    // The finally block clears the buffer even when send fails, so the failed
                    // bytes are not resent by the next flush.
                    socket.send(sendPacket);
                } catch (IOException ioEx) {
                    throw new TransportException("Exception when writing data from UDP Socket", ioEx);
                } finally {
                    ((Buffer) buffer).clear();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
