/*
 * Supplies the Android pieces that the platform core asks for: the local device, channel
 * factories, explorers, services and defaults. The constructor runs first: it loads plug-ins and
 * their features and registers a persistent-discovery feature backed by one HashServicesDatabase.
 * Each channel map starts with the built-in factories and then receives the plug-in channels. The
 * device uuid is read from private preferences and generated only when absent, so it stays the
 * same across restarts of the app.
 */
package com.amazon.whisperlink.port.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.amazon.whisperlink.core.android.explorers.JmdnsExplorer;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PersistentDiscoveryFeature;
import com.amazon.whisperlink.core.platform.PlatformCoreInitializer;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.platform.WPPlatform;
import com.amazon.whisperlink.port.android.transport.TExternalSocketFactory;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWpObjectCacheChannelFactory;
import com.amazon.whisperlink.transport.memory.TWpMemoryChannelFactory;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.services.event.PropertyBrokerService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The Android platform: internal channels "memory" (the default) and "cache", the external "inet"
 * channel, mDNS discovery, the event services, the hash-to-services database, and whatever the
 * app's plug-ins add. The device's uuid is made once and kept in the app's preferences.
 */
public class PlatformInitializerAndroid extends PlatformInitializerAndroidBase
        implements PlatformCoreInitializer<WPPlatform<?>> {
    private static final String TAG = "PlatformInitializerAndroid";
    private static final String PREFS = "whisperlink";
    private static final String PREF_UUID = "uuid";
    private final Context context;

    public PlatformInitializerAndroid(Context context) {
        this.context = context;
        try {
            // If the plug-ins can't be read, the failure is logged and startup continues without
            // them.
            activatePlugIns(context);
        } catch (RuntimeException e) {
            // e.g. an app package that is no dex file (as on a JVM host): no plug-ins then
            Log.warning(TAG, "Plug-ins could not be read", e);
        }
        // Runs even when plug-in activation failed.
        loadPluginFeatures();
        // Created once; every caller of the feature gets this same database instance.
        final HashServicesProvider hashServices = new HashServicesDatabase(context);
        mDynamicFeatures.put(PersistentDiscoveryFeature.class, new PersistentDiscoveryFeature() {
            @Override
            public HashServicesProvider getHashServicesProvider() {
                return hashServices;
            }
        });
    }

    @Override
    public Device createLocalDevice() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(PREF_UUID, null);
        // Generated only when absent; apply writes asynchronously, while the value is used at
        // once.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UUID, uuid).apply();
        }
        Device device = new Device();
        device.setUuid(uuid);
        // The friendly name is the device's model string.
        device.setFriendlyName(Build.MODEL);
        device.setDeviceType(DeviceType.UNKNOWN.getValue());
        return device;
    }

    @Override
    public String getAppId() {
        return context.getPackageName();
    }

    @Override
    public Map<String, TInternalCommunicationChannelFactory> createInternalChannels() {
        Map<String, TInternalCommunicationChannelFactory> channels = new HashMap<String, TInternalCommunicationChannelFactory>();
        addInternalChannel(channels, new TWpMemoryChannelFactory());
        addInternalChannel(channels, new TWpObjectCacheChannelFactory());
        // Plug-in channels go into the same map after the built-in ones.
        createInternalPluginChannels(channels);
        return channels;
    }

    @Override
    public Map<String, TExternalCommunicationChannelFactory> createExternalChannels() {
        Map<String, TExternalCommunicationChannelFactory> channels = new HashMap<String, TExternalCommunicationChannelFactory>();
        addExternalChannel(channels, new TExternalSocketFactory());
        createExternalPluginChannels(channels);
        return channels;
    }

    @Override
    public Map<String, Explorer> createExplorers() {
        Map<String, Explorer> explorers = new HashMap<String, Explorer>();
        // mDNS is the only explorer registered here.
        explorers.put(TTransportManager.EXPLORER_MDNS, new JmdnsExplorer(context, false));
        return explorers;
    }

    @Override
    public Map<String, ? extends DefaultSystemService> createServices() {
        return PropertyBrokerService.createServices();
    }

    @Override
    public ActivityPrivacyManager getActivityPrivacyManager() {
        // This platform has no activity privacy manager.
        return null;
    }

    @Override
    public String getDefaultInternalChannel() {
        // Names the memory channel that createInternalChannels adds.
        return TTransportManager.INTERNAL_TRANSPORT_MEMORY;
    }
}
