package com.amazon.whisperplay;

import android.content.Context;

/**
 * Starts WhisperPlay for its first listener and tears it down after the last one leaves.
 */
public interface LifecycleManager {
    void addListener(Context context, LifecycleListener listener);

    void removeListener(LifecycleListener listener);

    /** How long to wait after the last listener leaves before tearing down, in milliseconds. */
    void setTearDownDelay(long delay);

    void shutDown();
}
