package com.amazon.whisperlink.platform;

/** Marker of a platform kind that an initializer builds. */
public interface WPPlatform<T> {
}
