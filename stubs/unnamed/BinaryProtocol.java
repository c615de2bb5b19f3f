// Stand-in (thrift-style runtime): the Thrift binary wire format ("bp"), done by libthrift.
package unnamed;

import org.apache.thrift.protocol.TBinaryProtocol;

public class BinaryProtocol extends DelegatingProtocol {
    public BinaryProtocol(Transport trans) {
        super(trans, new TBinaryProtocol(adapt(trans)));
    }

    public static class Factory implements ProtocolFactory {
        @Override
        public Protocol getProtocol(Transport trans) {
            return new BinaryProtocol(trans);
        }
    }
}
