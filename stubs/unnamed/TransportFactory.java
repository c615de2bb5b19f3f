// Stand-in (thrift-style runtime): wraps a server's accepted Transport; this one keeps it as is.
package unnamed;

public class TransportFactory {
    public Transport getTransport(Transport trans) {
        return trans;
    }
}
