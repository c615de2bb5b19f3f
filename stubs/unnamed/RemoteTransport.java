// Stand-in (thrift-style runtime): marks a Transport that reaches another device.
package unnamed;

public interface RemoteTransport {
}
