// Stand-in (thrift-style runtime): the Processor of a service, dispatching calls to its handler.
package unnamed;

public interface ServiceProcessor extends Processor {
}
