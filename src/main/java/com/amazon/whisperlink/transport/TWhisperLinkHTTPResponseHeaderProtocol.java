package com.amazon.whisperlink.transport;

import unnamed.Transport;

/** Reads and writes a WhisperLink response header block ("HTTP/..." up to the blank line). */
public class TWhisperLinkHTTPResponseHeaderProtocol extends TWhisperLinkHTTPRequestHeaderProtocol {
    public TWhisperLinkHTTPResponseHeaderProtocol(Transport transport) {
        super(transport, 'H');
    }
}
