package com.amazon.whisperlink.services.android;

/** Told when the platform an app bound to is up (or could not be started) and when it is let go. */
public interface WhisperLinkPlatformListener {
    void onConnected();

    void onDisconnected();

    void onConnectFailed(int errorCode);

    void onDisconnectFailed(int errorCode);
}
