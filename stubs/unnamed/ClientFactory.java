// Stand-in (thrift-style runtime): makes a service client on a protocol.
package unnamed;

public interface ClientFactory<T> {
    T getClient(Protocol prot);
}
