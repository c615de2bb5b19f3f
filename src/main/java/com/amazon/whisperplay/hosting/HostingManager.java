package com.amazon.whisperplay.hosting;

/** WhisperPlay's service hosting, as LifecycleManager.hosting() hands it out. */
public interface HostingManager {
}
