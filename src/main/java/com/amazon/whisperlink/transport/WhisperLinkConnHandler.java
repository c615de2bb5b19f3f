package com.amazon.whisperlink.transport;

/** Decides on an incoming WhisperLink connection request; returns an HTTP status (200 accepts). */
public interface WhisperLinkConnHandler {
    int handleRequest(String sid, String deviceUuid, String deviceName, String deviceType);
}
