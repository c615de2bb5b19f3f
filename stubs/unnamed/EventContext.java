// Stand-in (thrift-style runtime): per-connection state of an EventHandler.
package unnamed;

public interface EventContext {
}
