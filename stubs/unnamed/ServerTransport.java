// Stand-in (thrift-style runtime): listens for and accepts Transports.
package unnamed;

public abstract class ServerTransport {
    public abstract void listen();

    /** The next client, or null when the server transport was closed meanwhile. */
    public final Transport accept() {
        return acceptImpl();
    }

    public abstract void close();

    /** Unblocks a waiting accept(). */
    public void interrupt() {
        close();
    }

    protected abstract Transport acceptImpl();
}
