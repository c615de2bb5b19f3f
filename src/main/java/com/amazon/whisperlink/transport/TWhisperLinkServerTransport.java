package com.amazon.whisperlink.transport;

import unnamed.ServerTransport;
import unnamed.Transport;

/**
 * Accepts WhisperLink connections: each accepted transport has read and checked the client's
 * request headers (the server side of the handshake) before it is returned. The status line goes
 * out with the first write (TWhisperLinkTransport.checkAndWrite). canChangeConnectionValues lets a
 * connection take over the values of the connection it is bridged from; internal marks a server of
 * a service on this device and changes nothing in the handshake.
 */
public class TWhisperLinkServerTransport extends TLayeredServerTransport {
    private final WhisperLinkConnHandler handler;
    private final String channel;
    private final boolean canChangeConnectionValues;

    public TWhisperLinkServerTransport(ServerTransport delegate, String channel) {
        this(delegate, null, channel, false, false);
    }

    public TWhisperLinkServerTransport(ServerTransport delegate, String channel,
            boolean canChangeConnectionValues, boolean internal) {
        this(delegate, null, channel, canChangeConnectionValues, internal);
    }

    public TWhisperLinkServerTransport(ServerTransport delegate, WhisperLinkConnHandler handler,
            String channel, boolean canChangeConnectionValues, boolean internal) {
        super(delegate);
        this.handler = handler;
        this.channel = channel;
        this.canChangeConnectionValues = canChangeConnectionValues;
    }

    @Override
    protected Transport acceptImpl() {
        Transport raw = delegate.accept();
        if (raw == null) {
            return null;
        }
        TWhisperLinkTransport t = new TWhisperLinkTransport(raw, handler, channel,
                canChangeConnectionValues);
        try {
            t.open();
        } catch (RuntimeException e) {
            raw.close();
            throw e;
        }
        return t;
    }
}
