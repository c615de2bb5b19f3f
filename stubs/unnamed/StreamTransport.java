// Stand-in (thrift-style runtime): a Transport over a java.io stream pair.
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamTransport extends Transport {
    protected InputStream inputStream_;
    protected OutputStream outputStream_;

    protected StreamTransport() {
    }

    public StreamTransport(InputStream in) {
        inputStream_ = in;
    }

    public StreamTransport(OutputStream out) {
        outputStream_ = out;
    }

    public StreamTransport(InputStream in, OutputStream out) {
        inputStream_ = in;
        outputStream_ = out;
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void open() {
    }

    /**
     * An IOException from either stream is rethrown as TransportException here, unlike libthrift's
     * TIOStreamTransport, which logs and ignores it; both streams are still set to null.
     */
    @Override
    public void close() {
        try {
            if (inputStream_ != null) {
                inputStream_.close();
            }
            if (outputStream_ != null) {
                outputStream_.close();
            }
        } catch (IOException e) {
            throw new TransportException(e);
        } finally {
            inputStream_ = null;
            outputStream_ = null;
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) {
        if (inputStream_ == null) {
            throw new TransportException(TransportException.NOT_OPEN, "Cannot read from null inputStream");
        }
        int n;
        try {
            n = inputStream_.read(buf, off, len);
        } catch (IOException e) {
            throw new TransportException(TransportException.UNKNOWN, e);
        }
        if (n < 0) {
            throw new TransportException(TransportException.END_OF_FILE, "End of stream");
        }
        return n;
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        if (outputStream_ == null) {
            throw new TransportException(TransportException.NOT_OPEN, "Cannot write to null outputStream");
        }
        try {
            outputStream_.write(buf, off, len);
        } catch (IOException e) {
            throw new TransportException(TransportException.UNKNOWN, e);
        }
    }

    @Override
    public void flush() {
        if (outputStream_ == null) {
            throw new TransportException(TransportException.NOT_OPEN, "Cannot flush null outputStream");
        }
        try {
            outputStream_.flush();
        } catch (IOException e) {
            throw new TransportException(TransportException.UNKNOWN, e);
        }
    }
}
