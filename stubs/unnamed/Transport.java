// Stand-in (thrift-style runtime): a byte channel under a Protocol.
package unnamed;

public abstract class Transport {
    public abstract boolean isOpen();

    public abstract void open();

    public abstract void close();

    /** Reads up to len bytes; returns how many were read (at least 1). */
    public abstract int read(byte[] buf, int off, int len);

    /** Reads exactly len bytes, or throws END_OF_FILE. */
    public int readAll(byte[] buf, int off, int len) {
        int got = 0;
        while (got < len) {
            int ret = read(buf, off + got, len - got);
            if (ret <= 0) {
                throw new TransportException(TransportException.END_OF_FILE,
                        "Cannot read: wanted " + len + " bytes, got " + got);
            }
            got += ret;
        }
        return got;
    }

    public void write(byte[] buf) {
        write(buf, 0, buf.length);
    }

    public abstract void write(byte[] buf, int off, int len);

    public void flush() {
    }

    /** Id of the application at the other end, where the transport knows it. */
    public String getPeerAppId() {
        return null;
    }
}
