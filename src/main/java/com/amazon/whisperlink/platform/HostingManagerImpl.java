package com.amazon.whisperlink.platform;

import com.amazon.whisperplay.hosting.HostingManager;

/** WhisperPlay hosting; services are hosted through WPServer, so it holds nothing. */
public class HostingManagerImpl implements HostingManager {
    public void onPlatformNotReady() {
    }

    public void shutDown() {
    }
}
