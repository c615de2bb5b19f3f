package com.amazon.whisperplay.discovery;

/** WhisperPlay's service discovery, as LifecycleManager.discovery() hands it out. */
public interface DiscoveryManager {
}
