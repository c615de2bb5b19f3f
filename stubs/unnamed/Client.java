// Stand-in (thrift-style runtime): a service client (see ServiceClient); generated clients
// extend this one.
package unnamed;

public abstract class Client extends Message {
    protected Client(Protocol iprot, Protocol oprot) {
        super(iprot, oprot);
    }
}
