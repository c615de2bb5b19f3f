// Stand-in (thrift-style runtime): marks a client made for a plain interface.
package unnamed;

public interface ProtocolClient {
}
