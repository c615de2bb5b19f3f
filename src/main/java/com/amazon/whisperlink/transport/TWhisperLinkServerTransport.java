package com.amazon.whisperlink.transport;

import unnamed.ServerTransport;
import unnamed.Transport;

/**
 * Accepts WhisperLink connections: each accepted transport has read and checked the client's
 * request headers (the server side of the handshake) before it is returned. The status line goes
 * out with the first write (TWhisperLinkTransport.checkAndWrite).
 */
public class TWhisperLinkServerTransport extends TLayeredServerTransport {
    private final WhisperLinkConnHandler handler;
    private final String channel;
    private final boolean canChangeConnectionValues;
    private final boolean internal;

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
        this.internal = internal;
    }

    /** True for a server of a service on this device (internal channel). */
    public boolean isInternal() {
        return internal;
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
