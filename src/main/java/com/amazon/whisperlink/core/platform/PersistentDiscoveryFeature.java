package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.platform.PlatformFeature;

/** Where discovered service lists are kept by hash; a null provider keeps them in memory only. */
public interface PersistentDiscoveryFeature extends PlatformFeature {
    HashServicesProvider getHashServicesProvider();
}
