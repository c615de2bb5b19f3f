// Stand-in (thrift-style runtime): base of a server that accepts connections and runs a
// Processor on each. Connections are served with the transport as is and the binary protocol.
package unnamed;

public abstract class Server {
    public static abstract class AbstractServerArgs<T extends AbstractServerArgs<T>> {
        public AbstractServerArgs(ServerTransport transport) {
        }
    }

    protected TransportFactory inputTransportFactory_ = new TransportFactory();
    protected TransportFactory outputTransportFactory_ = new TransportFactory();
    protected ProtocolFactory inputProtocolFactory_ = new BinaryProtocol.Factory();
    protected ProtocolFactory outputProtocolFactory_ = new BinaryProtocol.Factory();
    protected EventHandler eventHandler_;
    private volatile boolean isServing;

    protected Server(AbstractServerArgs<?> args) {
    }

    public abstract void serve();

    public void stop() {
    }

    public boolean isServing() {
        return isServing;
    }

    protected void setServing(boolean serving) {
        isServing = serving;
    }

    public EventHandler getEventHandler() {
        return eventHandler_;
    }
}
