/*
 * Abstract base of the single platform per process; getPlatformManager and getPlatform both return
 * the same protected static instance. doInitialization takes the local device and the channel maps
 * from the initializer. start starts internal channels before external ones, and stop stops
 * external ones first. Network events and channel removal are forwarded by channel id, and unknown
 * ids are ignored. Feature queries return false or null before initialization. Lifecycle and
 * channel-changing methods are synchronized on the instance, while lookups read the concurrent
 * maps without that lock.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ProtocolException;

/**
 * The running platform (one per process): its identity, its communication channels and its
 * features, all supplied by the PlatformInitializer.
 */
public abstract class PlatformManager {
    private static final String TAG = "PlatformManager";
    protected static PlatformManager mPlatformManager;

    protected Map<String, TExternalCommunicationChannelFactory> mExternalChannels = new ConcurrentHashMap<String, TExternalCommunicationChannelFactory>();
    private Map<String, TInternalCommunicationChannelFactory> internalChannels = new ConcurrentHashMap<String, TInternalCommunicationChannelFactory>();
    private final RemoteSettingsMonitor remoteSettingsMonitor = new RemoteSettingsMonitor();
    private PlatformInitializer<?> initializer;
    private Device localDevice;

    public static PlatformManager getPlatformManager() {
        return mPlatformManager;
    }

    public static PlatformManager getPlatform() {
        return mPlatformManager;
    }

    public synchronized <T extends WPPlatform<?>> void doInitialization(PlatformInitializer<T> config) {
        initializer = config;
        localDevice = config.createLocalDevice();
        // putAll adds to the existing maps, so a second initialization keeps any channels from the
        // first whose ids it does not reuse.
        internalChannels.putAll(config.createInternalChannels());
        mExternalChannels.putAll(config.createExternalChannels());
    }

    /** Starts every channel. */
    public synchronized void start() throws ProtocolException {
        // If an internal channel throws ProtocolException, the channels after it are not started,
        // and neither are any external ones.
        for (TInternalCommunicationChannelFactory channel : internalChannels.values()) {
            channel.start();
        }
        for (TExternalCommunicationChannelFactory channel : mExternalChannels.values()) {
            channel.start();
        }
    }

    public synchronized void stop() {
        // Reverse order of start: external channels stop before internal ones.
        for (TExternalCommunicationChannelFactory channel : mExternalChannels.values()) {
            channel.stop();
        }
        for (TInternalCommunicationChannelFactory channel : internalChannels.values()) {
            channel.stop();
        }
    }

    public synchronized void sleep() {
        Log.info(TAG, "Platform going to sleep");
    }

    public synchronized void wakeUp() {
        Log.info(TAG, "Platform waking up");
    }

    /** network is the id of the external channel that became usable. */
    public synchronized void onNetworkConnected(String network) {
        TExternalCommunicationChannelFactory channel = mExternalChannels.get(network);
        if (channel != null) {
            channel.onNetworkConnected();
        }
    }

    public synchronized void onNetworkDisconnected(String network) {
        TExternalCommunicationChannelFactory channel = mExternalChannels.get(network);
        if (channel != null) {
            channel.onNetworkDisconnected();
        }
    }

    /**
     * The factory is removed from the map and also stopped, so later start and stop calls no
     * longer reach it; an unknown id does nothing.
     */
    public synchronized void removeExternalChannel(String channel) {
        TExternalCommunicationChannelFactory factory = mExternalChannels.remove(channel);
        if (factory != null) {
            factory.stop();
        }
    }

    protected abstract void whisperlinkConsumerInit();

    public abstract String getDefaultInternalChannel();

    protected boolean canPlatformSleep() {
        return true;
    }

    public TInternalCommunicationChannelFactory getInternalChannel(Description service, String channelId) {
        // The service argument plays no part. ConcurrentHashMap rejects null keys, so a null id
        // returns null without a lookup.
        return channelId == null ? null : internalChannels.get(channelId);
    }

    public TExternalCommunicationChannelFactory getExternalChannel(String channelId) {
        return channelId == null ? null : mExternalChannels.get(channelId);
    }

    public Collection<TExternalCommunicationChannelFactory> getAllExternalChannels() {
        // Returns snapshot copies, so callers can iterate while channels are added or removed.
        return new ArrayList<TExternalCommunicationChannelFactory>(mExternalChannels.values());
    }

    public Collection<TInternalCommunicationChannelFactory> getAllInternalChannels() {
        return new ArrayList<TInternalCommunicationChannelFactory>(internalChannels.values());
    }

    public <F extends PlatformFeature> boolean isFeatureSupported(Class<F> feature) {
        // Returns false, not an exception, before doInitialization has set the initializer.
        return initializer != null && initializer.supportsFeature(feature);
    }

    public <F extends PlatformFeature> F getFeature(Class<F> feature) {
        return initializer == null ? null : initializer.getFeature(feature);
    }

    public String getAppId() {
        return initializer.getAppId();
    }

    public RemoteSettingsMonitor getRemoteSettingsMonitor() {
        return remoteSettingsMonitor;
    }

    public boolean isLocalDevice(Device device) {
        // False for a null device or uuid, and while no local device is set, because
        // getLocalDeviceUUID then returns null.
        return device != null && device.getUuid() != null && device.getUuid().equals(getLocalDeviceUUID());
    }

    public String getLocalDeviceUUID() {
        return localDevice == null ? null : localDevice.getUuid();
    }

    /**
     * A copy of the local device. Unless cached, its routes are first read again from the external
     * channels that have a local route.
     */
    public synchronized Device getLocalDevice(boolean cached) {
        // Cached routes are used only when there is at least one; with none, the routes are
        // rebuilt even when cached is true. Example: cached=true with 0 routes rebuilds, while
        // cached=true with 2 routes goes straight to the copy.
        if (!cached || localDevice.getRoutesSize() == 0) {
            Map<String, Route> routes = new HashMap<String, Route>();
            for (TExternalCommunicationChannelFactory channel : mExternalChannels.values()) {
                Route route = channel.getLocalConnInfo();
                if (route != null) {
                    // Keyed by each channel's own id. Channels without local connection info add
                    // no route, and the new map replaces all of the old routes.
                    routes.put(channel.getCommunicationChannelId(), route);
                }
            }
            localDevice.setRoutes(routes);
        }
        // Callers get a deep copy, so changes they make do not reach the stored device.
        return localDevice.deepCopy();
    }
}
