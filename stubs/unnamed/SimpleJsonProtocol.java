// Stand-in (thrift-style runtime): the write-only simple JSON format ("sjp"), done by libthrift.
package unnamed;

import org.apache.thrift.protocol.TSimpleJSONProtocol;

public class SimpleJsonProtocol extends DelegatingProtocol {
    public SimpleJsonProtocol(Transport trans) {
        super(trans, new TSimpleJSONProtocol(adapt(trans)));
    }
}
