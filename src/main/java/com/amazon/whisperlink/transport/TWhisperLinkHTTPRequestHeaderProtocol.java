package com.amazon.whisperlink.transport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import unnamed.Protocol;
import unnamed.Transport;
import unnamed.TransportException;

/**
 * Reads and writes a WhisperLink request header block ("POST ..." up to the blank line) as one
 * string. Reading goes byte by byte so that no byte after the header is consumed.
 */
public class TWhisperLinkHTTPRequestHeaderProtocol extends Protocol {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final char firstChar;

    public TWhisperLinkHTTPRequestHeaderProtocol(Transport transport) {
        this(transport, 'P');
    }

    protected TWhisperLinkHTTPRequestHeaderProtocol(Transport transport, char firstChar) {
        super(transport);
        this.firstChar = firstChar;
    }

    @Override
    public void writeString(String str) {
        trans_.write(str.getBytes(UTF8));
    }

    /**
     * Returns the whole block with its terminating CRLFCRLF. Throws TWPProtocolException when the
     * first byte is not the expected one, and TransportException type 5 when the peer closes before
     * sending anything.
     */
    @Override
    public String readString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        byte[] b = new byte[1];
        try {
            trans_.readAll(b, 0, 1);
        } catch (TransportException e) {
            if (e.getType() == TransportException.END_OF_FILE) {
                throw new TransportException(TransportException.PEER_CLOSED, "Peer closed before the header");
            }
            throw e;
        }
        if (b[0] != firstChar) {
            throw new TWPProtocolException("Invalid WhisperLink header", b[0]);
        }
        out.write(b[0]);
        int matched = 0;
        while (matched < 4) {
            trans_.readAll(b, 0, 1);
            out.write(b[0]);
            char expected = (matched % 2 == 0) ? '\r' : '\n';
            matched = b[0] == expected ? matched + 1 : (b[0] == '\r' ? 1 : 0);
        }
        return new String(out.toByteArray(), UTF8);
    }
}
