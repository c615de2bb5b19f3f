// Stand-in (thrift-style runtime): makes a Protocol for a Transport.
package unnamed;

public interface ProtocolFactory {
    Protocol getProtocol(Transport trans);
}
