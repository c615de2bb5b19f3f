package com.amazon.whisperlink.exception;

import unnamed.TransportException;

/**
 * A WhisperLink connection or call failed; getType() holds the WhisperLink error code.
 */
public class WPTException extends TransportException {
    public WPTException(int type) {
        super(type);
    }

    public WPTException(int type, String message) {
        super(type, message);
    }

    public WPTException(int type, Throwable cause) {
        super(type, cause);
    }
}
