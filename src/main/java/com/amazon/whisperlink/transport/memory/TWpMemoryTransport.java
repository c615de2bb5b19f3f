/*
 * Implements one end of an in-process byte stream built from a pair of Java pipes. A client end,
 * on open, creates its peer end, cross-connects the two pipes so each side reads what the other
 * writes, and hands the peer to the shared registry, which queues it at the server transport
 * listening under the same service name. Reads and writes run on a worker thread so a stalled pipe
 * is bounded by the read/write timeout, and failures surface as TransportException.
 */
package com.amazon.whisperlink.transport.memory;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import unnamed.StreamTransport;
import unnamed.TransportException;

public class TWpMemoryTransport extends StreamTransport {

    private static final String TAG = "TWpMemoryTransport";

    private final TWpMemoryServerTransportManager serverTransportManager;
    private final String service;

    /**
     * True for the side that initiates the connection; peers created for the server side are false
     * and skip connect() in open().
     */
    private boolean isClient = true;
    private int readWriteTimeout;

    private volatile boolean isOpen = false;

    TWpMemoryTransport(TWpMemoryServerTransportManager serverTransportManager, String localServiceId, int readWriteTimeout,
                       boolean isClient) {
        this.serverTransportManager = serverTransportManager;
        // Each end owns its output pipe from construction; the other end's input pipe is attached
        // to it later in createPeerTransport.
        outputStream_ = new PipedOutputStream();
        this.readWriteTimeout = readWriteTimeout;
        this.service = localServiceId;
        this.isClient = isClient;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void open() throws TransportException {
        if (!isOpen) {
            super.open();
            if (isClient) {
                try {
                    connect();
                } catch (TransportException e) {
                    // The pipe may already be connected to the discarded peer.
                    outputStream_ = new PipedOutputStream();
                    throw e;
                }
            }
            isOpen = true;
        }
    }

    @Override
    public int read(final byte[] buf, final int off, final int len) throws TransportException {
        if (!isOpen) {
            throw new TransportException(TransportException.NOT_OPEN, "Transport is not open");
        }
        Future<?> future = null;
        try {
            // The read runs on a worker so that a blocking pipe read is bounded by
            // readWriteTimeout. A timeout maps to code 3, interrupt and execution failure to
            // UNKNOWN, and anything else to END_OF_FILE.
            future = ThreadUtils.submitToWorker(null, new Callable<Integer>() {
                @Override
                public Integer call() throws IOException {
                    // Runs on the worker thread; PipedInputStream.read blocks until the peer
                    // writes and returns -1 once the peer's output is closed and drained.
                    return inputStream_.read(buf, off, len);
                }
            });
            return (Integer) future.get(readWriteTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new TransportException(TransportException.UNKNOWN, "Interrupted when reading", e);
        } catch (ExecutionException e) {
            throw new TransportException(TransportException.UNKNOWN, "Execution exception when reading", e);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker so it is asked to stop waiting on the pipe.
            future.cancel(true);
            throw new TransportException(3, "Timed out when reading", e);
        } catch (Exception e) {
            throw new TransportException(TransportException.END_OF_FILE, "Exception when reading", e);
        }
    }

    @Override
    public void write(final byte[] buf, final int off, final int len) {
        try {
            if (!isOpen) {
                throw new TransportException(TransportException.NOT_OPEN, "Transport is not open");
            }
            Future<?> future = null;
            try {
                future = ThreadUtils.submitToWorker(null, new Callable<Integer>() {
                    @Override
                    public Integer call() throws IOException {
                        outputStream_.write(buf, off, len);
                        return 0;
                    }
                });
                // The result is ignored; only completion within the timeout, or which exception
                // arises, matters.
                future.get(readWriteTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new TransportException(TransportException.UNKNOWN, "Interrupted when writing", e);
            } catch (ExecutionException e) {
                throw new TransportException(TransportException.UNKNOWN, "Execution exception when writing", e);
            } catch (TimeoutException e) {
                future.cancel(true);
                throw new TransportException(3, "Timed out when writing", e);
            } catch (Exception e) {
                throw new TransportException(TransportException.END_OF_FILE, "Exception when writing", e);
            }
        } catch (Throwable t) {
            // TransportException is checked but write() declares none, so it is rethrown unchanged
            // rather than wrapped.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void close() {
        if (isOpen) {
            try {
                // flush() does not declare TransportException; this keeps the catch clause legal.
                if (false) {
                    throw (TransportException) null;
                }
                // Flush failures are only logged so the streams still get closed and isOpen still
                // becomes false.
                super.flush();
            } catch (TransportException e) {
                Log.debug(TAG, "Error when flushing");
            }
            super.close();
            isOpen = false;
        }
    }

    public String getService() {
        return this.service;
    }

    public void setReadWriteTimeout(int timeout) {
        this.readWriteTimeout = timeout;
    }

    private void connect() throws TransportException {

        // The registry checks that the peer's service equals the target name and that a server
        // listens under it; otherwise its exception propagates out of open().
        serverTransportManager.addIncomingConnection(service, createPeerTransport());
    }

    private TWpMemoryTransport createPeerTransport() throws TransportException {

        // The peer carries the same service name and current timeout; the server side later
        // replaces the timeout in acceptImpl.
        TWpMemoryTransport peerTransport = new TWpMemoryTransport(serverTransportManager, service, readWriteTimeout, false);
        try {
            // Cross-wiring: the peer reads from this end's output pipe, and this end reads from
            // the peer's output pipe.
            peerTransport.setInputStream(outputStream_);
            this.setInputStream(peerTransport.outputStream_);
        } catch (IOException e) {
            throw new TransportException(TransportException.UNKNOWN, "Error paring transport streams", e);
        }
        return peerTransport;
    }

    private void setInputStream(OutputStream previous_out)
            throws IOException {
        PipedOutputStream out = (PipedOutputStream) previous_out;
        this.inputStream_ = new PipedInputStream(out);
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
