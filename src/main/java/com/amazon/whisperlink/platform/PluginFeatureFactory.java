package com.amazon.whisperlink.platform;

import java.util.Map;

/** Plug-in factory that puts its platform features into the map. */
public interface PluginFeatureFactory {
    void createFeatures(Map<Class<? extends PlatformFeature>, PlatformFeature> features);
}
