package com.amazon.whisperlink.transport;

import unnamed.ProtocolException;

/** A WhisperLink header that does not start as it must; firstByte is what came instead. */
public class TWPProtocolException extends ProtocolException {
    public final byte firstByte;

    public TWPProtocolException(String message, byte firstByte) {
        super(message);
        this.firstByte = firstByte;
    }
}
