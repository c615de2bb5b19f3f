/*
 * Runs mDNS discovery as an explorer and hands all discovery work to a lazily created
 * ThreadSafeJmdnsManager. The enabled flag starts true and is then read from remote settings on a
 * worker thread during construction; the SettingsListener passed with that read starts or stops
 * the manager when the value flips, unless stop was called last. start must supply the description
 * provider and registrar before a settings change or a network connection can start the manager;
 * until then those paths log a warning or do nothing.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;

import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.RemoteSettingsMonitor;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

public class JmdnsExplorer implements Explorer {
    private static final String EXPLORER_ID = "mdns";
    private static final String TAG = "JmdnsExplorer";
    private static final String WLINK_MDNS_ENABLED = "wlink.mdns.explorer.enabled";
    /**
     * Passed as the default for the settings lookup, so mDNS stays enabled when no remote value
     * exists.
     */
    private static final String WLINK_MDNS_ENABLED_DEFAULT;
    private final Context context;
    private volatile DescriptionProvider descriptionProvider;
    private volatile boolean enabled;
    /**
     * Set by stop and cleared by start; while set, settings changes still update enabled but
     * neither start nor stop the manager.
     */
    private volatile boolean isStopApiCalled;
    /**
     * Created on first use by getJmdnsManager and reused afterwards; it is passed this explorer as
     * its owner.
     */
    private ThreadSafeJmdnsManager jmdnsMgr;
    private final boolean initialSearchAccountOnly;
    private volatile Registrar.Iface registrar;
    private RemoteSettingsMonitor.Listener settingsListener;

    class RegisterSettingsTask implements Runnable {
        RegisterSettingsTask() {
        }

        public void run() {
            RemoteSettingsMonitor remoteSettingsMonitor = PlatformManager.getPlatformManager()
                    .getRemoteSettingsMonitor();
            // Passes settingsListener along with the key and default; Boolean.parseBoolean turns
            // null or any text other than "true" (ignoring case) into false.
            JmdnsExplorer.this.enabled = Boolean
                    .parseBoolean(remoteSettingsMonitor.getValue(RemoteSettingsMonitor.Namespace.AppLocal,
                    JmdnsExplorer.WLINK_MDNS_ENABLED,
                    JmdnsExplorer.WLINK_MDNS_ENABLED_DEFAULT, JmdnsExplorer.this.settingsListener));
            Log.debug(JmdnsExplorer.TAG, "MDNS Enable value:" + JmdnsExplorer.this.enabled);
        }
    }

    class SettingsListener implements RemoteSettingsMonitor.Listener {
        SettingsListener() {
        }

        public void onValueRetrieved(RemoteSettingsMonitor.Namespace namespace, String key, String value) {
            boolean localEnabled = Boolean.parseBoolean(value);
            Log.debug(JmdnsExplorer.TAG, "Remote Settings - MDNS Enabled? " + localEnabled);
            // Acts only on a change: with enabled true, a value "false" sets it false and stops
            // the manager, while a repeated "true" does nothing.
            if (localEnabled != JmdnsExplorer.this.enabled) {
                JmdnsExplorer.this.enabled = localEnabled;
                if (!JmdnsExplorer.this.isStopApiCalled) {
                    JmdnsExplorer.this.handleEnabledChanged();
                }
            }
        }
    }

    public JmdnsExplorer(Context context, boolean initialSearchAccountOnly) {
        // Until the worker reads the setting, the explorer counts as enabled, so a start call made
        // first will start the manager.
        this.enabled = true;
        // Must be assigned before registerRemoteSettingsListener, because the worker task reads
        // settingsListener when it runs.
        this.settingsListener = new SettingsListener();
        this.context = context;
        this.initialSearchAccountOnly = initialSearchAccountOnly;
        registerRemoteSettingsListener();
    }

    static {
        WLINK_MDNS_ENABLED_DEFAULT = Boolean.TRUE.toString();
    }

    private void handleEnabledChanged() {
        if (this.enabled) {
            // Both are null until start runs, so a settings change before start cannot start
            // discovery.
            if (this.descriptionProvider == null || this.registrar == null) {
                Log.warning(TAG, "DescriptionProvider and Registrar not initialized. Skipping Explorer start.");
            } else {
                doStart();
            }
        } else {
            // getJmdnsManager creates the manager if needed, so disabling before any start still
            // calls stop on a fresh manager.
            getJmdnsManager().stop();
        }
    }

    /**
     * Synchronized so two threads calling at once cannot each create a separate manager.
     */
    private synchronized ThreadSafeJmdnsManager getJmdnsManager() {
        if (this.jmdnsMgr == null) {
            this.jmdnsMgr = new ThreadSafeJmdnsManager(this.context, this);
        }
        return this.jmdnsMgr;
    }

    private void registerRemoteSettingsListener() {
        ThreadUtils.runInWorker("JmdnsExplorer_RegStng", new RegisterSettingsTask());
    }

    public void start(DescriptionProvider descriptionProvider, Registrar.Iface registrar, ServiceUpdate serviceUpdate) {
        this.descriptionProvider = descriptionProvider;
        this.registrar = registrar;
        // Cleared here so later settings changes are again allowed to start or stop the manager.
        this.isStopApiCalled = false;
        doStart();
    }

    private void doStart() {
        if (isEnabled()) {
            getJmdnsManager().start(this.descriptionProvider, this.registrar, this.initialSearchAccountOnly);
        } else {
            Log.debug(TAG, "JmdnsExplorer is not enabled. Skipping start");
        }
    }

    /**
     * The complete flag is not read; every stop ends the manager the same way.
     */
    public void stop(boolean complete) {
        this.isStopApiCalled = true;
        getJmdnsManager().stop();
    }

    /**
     * Restarts the manager on connect only once start has supplied both provider and registrar;
     * doStart still checks the enabled flag.
     */
    public synchronized void onNetworkConnected(String ifname) {
        if (this.descriptionProvider != null) {
            if (this.registrar != null) {
                doStart();
            }
        }
    }

    public synchronized void onNetworkDisconnected(String ifname) {
        if (isEnabled()) {
            // Only the manager stops; isStopApiCalled stays clear, so settings changes still act
            // after a reconnect.
            getJmdnsManager().stop();
        }
    }

    public void search(boolean doExchange) {
        getJmdnsManager().search(doExchange);
    }

    public void stopSearch() {
        getJmdnsManager().stopSearch();
    }

    public void makeDiscoverable() {
    }

    /**
     * Reports discoverable completion immediately because makeDiscoverable does nothing; needs
     * start to have set descriptionProvider first.
     */
    public void stopDiscoverable() {
        this.descriptionProvider.discoverableComplete(this);
    }

    public void announceDiscoveryRecords(ServiceUpdate serviceUpdate) {
        getJmdnsManager().addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
    }

    public void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean initialSearchAccountOnly) {
        // Resets the search with the local device before the device manager description is
        // announced again.
        getJmdnsManager().resetSearch(WhisperLinkUtil.getLocalDevice(true));
        getJmdnsManager().addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
    }

    public void addDiscoveryRecord(Description service) {
        getJmdnsManager().addDiscoveryRecord(service);
    }

    public void removeDiscoveryRecord(Description service) {
        getJmdnsManager().removeDiscoveryRecord(service);
    }

    public boolean isExplorerPrivate() {
        return false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isDiscoverable() {
        return true;
    }

    public String getExplorerIdentifier() {
        return EXPLORER_ID;
    }

    public String[] getAssociatedTransportIdentifiers() {
        // Binds this explorer to the "inet" transport only.
        return new String[]{"inet"};
    }

    public synchronized void clearDiscoveredCache() {
        getJmdnsManager().clearDiscoveredCache();
    }

}
