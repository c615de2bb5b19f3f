package com.amazon.whisperlink.platform;

/** Marker of an optional platform capability, looked up by its class. */
public interface PlatformFeature {
}
