// Stand-in (thrift-style runtime): a service client (see ServiceClient).
package unnamed;

public abstract class Message extends ServiceClient {
    protected Message(Protocol iprot, Protocol oprot) {
        super(iprot, oprot);
    }
}
