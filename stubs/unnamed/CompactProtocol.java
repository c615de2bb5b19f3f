// Stand-in (thrift-style runtime): the Thrift compact wire format ("cp"), done by libthrift.
package unnamed;

import org.apache.thrift.protocol.TCompactProtocol;

public class CompactProtocol extends DelegatingProtocol {
    public CompactProtocol(Transport trans) {
        super(trans, new TCompactProtocol(adapt(trans)));
    }
}
