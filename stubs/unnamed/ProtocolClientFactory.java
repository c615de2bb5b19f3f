// Stand-in (thrift-style runtime): makes a plain-interface client on a protocol.
package unnamed;

public interface ProtocolClientFactory<T> {
    T getClient(Protocol prot);
}
