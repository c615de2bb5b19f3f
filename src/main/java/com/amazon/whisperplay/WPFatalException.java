package com.amazon.whisperplay;

/**
 * WhisperPlay failed and cannot go on.
 */
public class WPFatalException extends Exception {
    public WPFatalException(String message) {
        super(message);
    }
}
