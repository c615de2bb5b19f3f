package com.amazon.whisperplay;

/**
 * WhisperPlay is not ready yet.
 */
public class WPNotReadyException extends Exception {
}
