package com.amazon.whisperlink.platform;

import com.amazon.whisperplay.discovery.DiscoveryManager;

/** WhisperPlay discovery: ready as soon as the platform is, which it tells WhisperPlayImpl. */
public class DiscoveryManagerImpl implements DiscoveryManager {
    private final WhisperPlayImpl whisperPlay;

    public DiscoveryManagerImpl(WhisperPlayImpl whisperPlay) {
        this.whisperPlay = whisperPlay;
    }

    public void onPlatformReady() {
        whisperPlay.onServiceDiscoveryReady();
    }

    public void onPlatformNotReady() {
    }

    public void shutDown() {
    }
}
