package com.amazon.whisperlink.transport;

import unnamed.Transport;

/** Told when a WhisperLink handshake on the given delegate transport has finished. */
public interface HandshakeCompleteHandler {
    void handleHandshakeComplete(Transport delegate);
}
