// Stand-in: root of the thrift-style runtime's exception family, written from its callers.
// Unchecked, because the SDK calls the runtime from methods that declare nothing.
package com.amazon.whisperplay.thrift;

public class TException extends RuntimeException {
    public TException() {
    }

    public TException(String message) {
        super(message);
    }

    public TException(Throwable cause) {
        super(cause);
    }

    public TException(String message, Throwable cause) {
        super(message, cause);
    }
}
