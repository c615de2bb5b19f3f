// Stand-in (thrift-style runtime): base of a service's client, holding its protocols.
// Message and Client are the same role under further names.
package unnamed;

public abstract class ServiceClient {
    protected Protocol iprot_;
    protected Protocol oprot_;

    protected ServiceClient(Protocol iprot, Protocol oprot) {
        iprot_ = iprot;
        oprot_ = oprot;
    }

    public Protocol getInputProtocol() {
        return iprot_;
    }

    public Protocol getOutputProtocol() {
        return oprot_;
    }
}
