package com.amazon.whisperplay;

/**
 * Told when WhisperPlay is created, ready, not ready and destroyed.
 */
public interface LifecycleListener {
    void onCreate();

    void onReady();

    void onNotReady();

    /** cause is null on an ordinary shutdown. */
    void onDestroy(Exception cause);
}
