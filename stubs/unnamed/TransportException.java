// Stand-in (thrift-style runtime): the byte channel failed. Types: 0 unknown, 1 not open,
// 2 already open, 3 timed out, 4 end of file, 5 the peer closed the connection early.
package unnamed;

public class TransportException extends ProtocolException {
    public static final int UNKNOWN = 0;
    public static final int NOT_OPEN = 1;
    public static final int END_OF_FILE = 4;
    public static final int PEER_CLOSED = 5;

    protected int type_ = UNKNOWN;

    public TransportException(int type) {
        type_ = type;
    }

    public TransportException(String message) {
        super(message);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }

    public TransportException(int type, String message) {
        super(message);
        type_ = type;
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransportException(int type, Throwable cause) {
        super(cause);
        type_ = type;
    }

    public TransportException(int type, String message, Throwable cause) {
        super(message, cause);
        type_ = type;
    }

    public int getType() {
        return type_;
    }
}
