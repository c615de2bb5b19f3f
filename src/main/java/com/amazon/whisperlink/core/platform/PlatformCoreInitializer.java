package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.platform.PlatformInitializer;
import com.amazon.whisperlink.platform.PlugInStore;
import com.amazon.whisperlink.platform.WPPlatform;

import java.util.Map;

/** What the core platform needs besides PlatformInitializer: explorers, services and plug-ins. */
public interface PlatformCoreInitializer<T extends WPPlatform<?>> extends PlatformInitializer<T> {
    /** By explorer id; the platform keeps and changes the returned map. */
    Map<String, Explorer> createExplorers();

    /** Extra system services by sid. */
    Map<String, ? extends DefaultSystemService> createServices();

    PlugInStore getPlugInStore();

    /** May be null when the platform has none. */
    ActivityPrivacyManager getActivityPrivacyManager();

    String getDefaultInternalChannel();
}
