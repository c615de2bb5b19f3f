package com.amazon.whisperlink.exception;

/**
 * A failure after which the same operation may be tried again; carries the failure it wraps.
 */
public class RetryableException extends RuntimeException {
    private final Exception underlyingException;

    public RetryableException(String message, Exception underlyingException) {
        super(message, underlyingException);
        this.underlyingException = underlyingException;
    }

    public Exception getUnderlyingException() {
        return underlyingException;
    }
}
