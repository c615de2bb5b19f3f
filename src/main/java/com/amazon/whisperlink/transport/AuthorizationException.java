package com.amazon.whisperlink.transport;

import unnamed.TransportException;

/** A connection's credentials were refused. */
public class AuthorizationException extends TransportException {
    public AuthorizationException(String message) {
        super(message);
    }
}
