package com.amazon.whisperlink.platform.feature;

import com.amazon.whisperlink.platform.PlatformFeature;

/** Tells which applications belong to the platform's maker. */
public interface AmazonAccessLevel extends PlatformFeature {
    boolean isAmazonApplication(String appId);
}
