// Stand-in (thrift-style runtime): the Thrift JSON wire format ("jp"), done by libthrift.
package unnamed;

import org.apache.thrift.protocol.TJSONProtocol;

public class JsonProtocol extends DelegatingProtocol {
    public JsonProtocol(Transport trans) {
        super(trans, new TJSONProtocol(adapt(trans)));
    }
}
