// Stand-in (thrift-style runtime): a service call or its encoding failed.
package unnamed;

import com.amazon.whisperplay.thrift.TException;

public class ProtocolException extends TException {
    public ProtocolException() {
    }

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
