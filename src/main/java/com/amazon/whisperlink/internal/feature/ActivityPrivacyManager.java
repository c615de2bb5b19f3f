package com.amazon.whisperlink.internal.feature;

/** Applies the platform's private mode to activity announcements. */
public interface ActivityPrivacyManager {
    void setIsInPrivateMode(boolean isInPrivateMode);
}
