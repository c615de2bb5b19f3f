package com.amazon.whisperlink.transport;

/** A transport that can authenticate its peer. */
public interface AuthenticationFeature {
    boolean isAuthenticationSupported();

    /** Outcome of checking a peer's credentials. */
    class AuthResult {
        public AuthResultCode result;
        public int currentHighLevel;
    }

    enum AuthResultCode {
        SUCCESS, INVALID_AUTHORIZATION_RECORD, NO_AUTHORIZATION_RECORD, NOT_AUTHORIZED,
        INVALID_NONCE, UNKNOWN_DEVICE
    }
}
