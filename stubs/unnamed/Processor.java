// Stand-in (thrift-style runtime): serves one call read from in, answering on out. Returns true
// while the connection may carry further calls.
package unnamed;

public interface Processor {
    boolean process(Protocol in, Protocol out);
}
