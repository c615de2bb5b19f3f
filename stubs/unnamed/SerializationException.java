// Stand-in (thrift-style runtime): a struct could not be encoded or decoded.
package unnamed;

public class SerializationException extends ProtocolException {
    public SerializationException(String message) {
        super(message);
    }
}
