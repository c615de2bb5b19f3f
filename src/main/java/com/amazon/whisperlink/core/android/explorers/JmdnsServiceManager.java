/*
 * Turns JmDNS service events into device updates, keeping per-service-name AndroidMdnsRecord state
 * in its own AndroidMdnsStore alongside the shared DiscoveryStore and DescriptionProvider. On an
 * added event it parses a record from the service name and compares it with any stored record that
 * has the same sid and uuid; it then either reports the known device at once or asks the JmDNS
 * manager to resolve the service. On a resolved event it builds a Device and Description from the
 * service info and, depending on the record's resolve state, exchanges services with the device or
 * tries the known hash first. A record marked completed stops later resolved events for its name
 * from being processed again.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

public class JmdnsServiceManager {
    private static final String TAG = "JmdnsServiceManager";
    private Explorer explorer;
    private ThreadSafeJmdnsManager jmdns;
    private AndroidMdnsStore mdnsStore;
    private DescriptionProvider descriptionProvider;
    private DiscoveryStore discoveryStore;

    public JmdnsServiceManager(Explorer explorer,
                               ThreadSafeJmdnsManager jmdns, DescriptionProvider descriptionProvider) {
        this.explorer = explorer;
        this.jmdns = jmdns;
        this.descriptionProvider = descriptionProvider;
        this.discoveryStore = descriptionProvider.getDiscoveryStore();
        this.mdnsStore = new AndroidMdnsStore();
    }

    /**
     * An unparseable service name makes getDeviceForService throw IllegalArgumentException, which
     * is logged here, and the event is dropped without resolving.
     */
    public void processServiceAdded(String type, String serviceName,
                                    String sudType) {
        try {
            Device device = getDeviceForService(serviceName);
            if (device != null) {
                DiscoveryUtil.notifyDeviceUpdated(device, this.discoveryStore,
                        this.descriptionProvider, this.explorer, true);
            } else {
                this.jmdns.resolve(type, serviceName, sudType);
                // Opens the perf interval that processServiceResolved closes when the resolve
                // result arrives.
                Log.perf(TAG, "JmDNSResolveService", "Perf Logging",
                        Log.LogHandler.PerfIndicator.START);
            }
        } catch (IllegalArgumentException e) {
            Log.warning(TAG, "Invalid service", e);
        }
    }

    public void processServiceRemoved(String serviceName) {
        AndroidMdnsRecord record = this.mdnsStore.getRecord(serviceName);
        if (record == null) {
            Log.warning(TAG,
                    "Service already removed, no record found. ServiceName: "
                            + serviceName);
            return;
        }
        // The record stays in the store; device loss is reported only when the removed service is
        // the device manager service, and other removals are just looked up.
        Device device = this.discoveryStore.getDevice(record.getUuid(), true);
        if (device == null) {
            Log.warning(TAG, "Device not found. Service Name: " + serviceName);
        } else if (WhisperLinkUtil.isDeviceManagerService(record.getSid())) {
            this.descriptionProvider.deviceLost(this.explorer, device);
        }
    }

    /**
     * Used when a resolved event arrives for a name that was never added; NEED_CONNECT makes
     * propagateChanges exchange services instead of trusting a hash.
     */
    public boolean processNewResolvedService(String serviceName) {
        AndroidMdnsRecord record = AndroidMdnsRecord.getInstance(serviceName);
        if (record == null) {
            Log.error(TAG, String.format(
                    "Could not create a mdns record. Service Name: %s",
                    serviceName));
            return false;
        }
        record.setResolveState(AndroidMdnsRecord.ResolveState.NEED_CONNECT);
        this.mdnsStore.addRecord(record);
        Log.debug(TAG, String.format("Added new mdns record. Service Name: %s",
                serviceName));
        return true;
    }

    public boolean isServiceResolved(String serviceName) {
        AndroidMdnsRecord record = this.mdnsStore.getRecord(serviceName);
        // A missing record also counts as resolved, so a caller that skips processing on true
        // never handles a name the store does not know.
        if (record == null || record.isCompleted()) {
            return true;
        }
        return false;
    }

    public boolean hasRecord(String serviceName) {
        if (this.mdnsStore.getRecord(serviceName) != null) {
            return true;
        }
        return false;
    }

    public void processServiceResolved(ServiceEvent event) {
        Log.perf(TAG, "JmDNSResolveService", "Perf Logging", Log.LogHandler.PerfIndicator.END);
        String serviceName = event.getName();
        Log.debug(TAG, "Processing resolved service. Service Name: "
                + serviceName);
        ServiceInfo serviceInfo = event.getInfo();
        // The stored record may be null if the cache was cleared in the meantime; it is handed to
        // AndroidMdnsUtil as is.
        AndroidMdnsUtil mdnsUtil = new AndroidMdnsUtil(serviceInfo, this.mdnsStore
                .getRecord(serviceName));
        Device device = mdnsUtil.populateDevice();
        Description description = mdnsUtil.populateService();
        if (device == null || description == null) {
            Log.error(TAG, "Failed to populate device or description");
        } else {
            propagateChanges(device, description, serviceName);
        }
    }

    public synchronized void clearDiscoveredCache() {
        this.mdnsStore.clear();
    }

    private void propagateChanges(Device device, Description service,
                                  String serviceName) {
        AndroidMdnsRecord record = this.mdnsStore.getRecord(serviceName);
        if (record == null) {
            Log.warning(TAG, "Cannot find the record. Service Name: "
                    + serviceName);
            return;
        }
        String descriptionUuid;
        // NEED_CONNECT always exchanges services; any other state tries servicesFoundWithHash
        // first and falls back to an exchange when that returns null.
        if (record.getResolveState() == AndroidMdnsRecord.ResolveState.NEED_CONNECT) {
            Log.info(TAG,
                    "Device info only or hash unknown, exchange services");
            descriptionUuid = DiscoveryUtil.exchangeDeviceServices(device,
                    this.descriptionProvider, "inet", this.explorer,
                    this.discoveryStore);
        } else {
            Log.info(TAG, "Services found with known hash");
            descriptionUuid = DiscoveryUtil.servicesFoundWithHash(device, record
                            .getHash(), this.discoveryStore, this.descriptionProvider,
                    this.explorer, true);
            if (descriptionUuid == null) {
                descriptionUuid = DiscoveryUtil.exchangeDeviceServices(device,
                        this.descriptionProvider, "inet", this.explorer,
                        this.discoveryStore);
            }
        }
        // Only a non-empty description uuid marks the record completed, while the state always
        // becomes COMPLETED; after a failed exchange, isCompleted stays false, so the next
        // resolved event is processed again.
        if (!StringUtil.isEmpty(descriptionUuid)) {
            record.setCompleted(true);
        }
        record.setResolveState(AndroidMdnsRecord.ResolveState.COMPLETED);
        Log.perf(TAG, "End2EndDiscovery_"
                + this.explorer.getExplorerIdentifier(), "Perf Logging",
                Log.LogHandler.PerfIndicator.END);
    }

    /**
     * Returns a device only when a completed record with the same hash and sequence exists and the
     * DiscoveryStore still has that device; otherwise it stores the new record with a resolve
     * state and returns null so the caller starts a resolve.
     */
    private Device getDeviceForService(String serviceName) {
        AndroidMdnsRecord record = AndroidMdnsRecord.getInstance(serviceName);
        if (record == null) {
            throw new IllegalArgumentException(String.format(
                    "Could not create a mdns record. Service Name: %s",
                    serviceName));
        }
        AndroidMdnsRecord matchingRecord = this.mdnsStore
                .getMatchingRecord(record);
        if (matchingRecord != null) {
            boolean isCompleted = matchingRecord.isCompleted();
            boolean hasSameHash = matchingRecord.getHash().equals(
                    record.getHash());
            boolean hasSameSequence = record.getSequence() == matchingRecord
                    .getSequence();
            boolean hasHash = this.discoveryStore.hasHash(record.getHash());
            // Example: a completed old record with hash "a" and a new record with hash "b" that
            // the DiscoveryStore already knows gives NEED_RESOLVE, so propagateChanges tries the
            // known hash before connecting.
            if (!isCompleted || !hasSameHash) {
                Log.debug(TAG, "Old device not completed or hash changed");
                this.mdnsStore.updateMatchingRecord(matchingRecord, record);
                record.setResolveState(hasHash ? AndroidMdnsRecord.ResolveState.NEED_RESOLVE
                        : AndroidMdnsRecord.ResolveState.NEED_CONNECT);
            } else if (hasSameSequence) {
                // Same hash, same sequence and completed: the advertisement has not changed, so
                // the stored device is reused if it is still there.
                Device device = this.discoveryStore.getDevice(record.getUuid(),
                        false);
                boolean z = device != null;
                Log.debug(TAG,
                        "Same record was discovered. DiscoveryStore has device:"
                                + z);
                if (device != null) {
                    return device;
                }
                // The DiscoveryStore no longer has the device, so the record is replaced and the
                // service is exchanged again.
                this.mdnsStore.updateMatchingRecord(matchingRecord, record);
                record.setResolveState(AndroidMdnsRecord.ResolveState.NEED_CONNECT);
            } else {
                // Same hash but a different sequence number still forces a fresh service exchange.
                Log.debug(TAG, "new version and old version are different");
                this.mdnsStore.updateMatchingRecord(matchingRecord, record);
                record.setResolveState(AndroidMdnsRecord.ResolveState.NEED_CONNECT);
            }
        } else {
            Log.debug(TAG, "New record for device. Service Name: "
                    + serviceName);
            // A device seen for the first time always needs a connection, since no hash is trusted
            // yet.
            record.setResolveState(AndroidMdnsRecord.ResolveState.NEED_CONNECT);
            this.mdnsStore.addRecord(record);
        }
        return null;
    }
}
