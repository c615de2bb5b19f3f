/*
 * Advertises the local device-manager service over multicast DNS with JmDNS and listens for peers
 * of the same service type, optionally narrowed to an account-hint subtype. Each public call of
 * the outer class hands its work as a named Runnable to ThreadUtils.postToWPThread. Inside that
 * Runnable it checks the isStarted flag and forwards to the private JmdnsManager. Only start
 * creates the JmDNS instance, so the other calls are ignored or logged as out of order until a
 * start succeeds. JmdnsManager owns the JmDNS handle, the Wi-Fi multicast lock, the active search
 * type, and the last registered device and snapshot, which decide when the advertised sequence
 * number advances.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.explorers.util.NetworkUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

public class ThreadSafeJmdnsManager {

    private static final String JMDNS_EXECUTOR_NAME = "JmdnsExecutor";
    private static final String TAG = "JmdnsManager";
    /**
     * Set true only when startJmdns reports success and reset by stop. After construction it is
     * read and written only inside the posted runnables, and it gates every forwarded call.
     */
    private boolean isStarted;
    JmdnsManager jmdnsManager = null;

    public ThreadSafeJmdnsManager(final Context context, final Explorer explorer) {
        jmdnsManager = new JmdnsManager(this, context, explorer);
        isStarted = false;
    }

    public void start(final DescriptionProvider descriptionProvider, final Registrar.Iface registrar,
                      final boolean isAccountHintSupported) {
        // The flag check runs inside the posted Runnable rather than at call time, so a start
        // queued behind a stop sees the state that the stop left.
        ThreadUtils.postToWPThread("JmdnsManager" + "_start", new Runnable() {
            @Override
            public void run() {
                if (isStarted) {
                    Log.info(TAG, "Ignoring start, already started.");
                } else {
                    // A failed start, such as one with no Wi-Fi or Ethernet connection, leaves the
                    // flag false, so a later start call tries again.
                    isStarted = jmdnsManager.startJmdns(descriptionProvider,
                            descriptionProvider.getDiscoveryStore(), registrar, isAccountHintSupported);
                }
            }
        });
    }

    public void stop() {
        ThreadUtils.postToWPThread("JmdnsManager" + "_stop", new Runnable() {
            @Override
            public void run() {
                // stopJmdns is reached only while started, because it dereferences the JmDNS
                // handle that exists only after a successful start.
                if (!isStarted) {
                    Log.info(TAG, "Ignoring stop, already stopped.");
                } else {
                    jmdnsManager.stopJmdns();
                    isStarted = false;
                }
            }
        });
    }

    public void search(final boolean isAccountHintSupported) {
        ThreadUtils.postToWPThread("JmdnsManager" + "_srch", new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.error(TAG, "Out of Order search call. This should not happen");
                } else {
                    // The caller's flag picks between the plain service type and the account-hint
                    // subtype.
                    jmdnsManager.doSearch(isAccountHintSupported);
                }
            }
        });
    }

    public void resetSearch(final Device currentDevice) {
        ThreadUtils.postToWPThread("JmdnsManager" + "_rstSrch", new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.error(TAG, "Out of Order resetSearch call. This should not happen");
                } else {
                    jmdnsManager.resetSearch(currentDevice);
                }
            }
        });
    }

    public void stopSearch() {
        ThreadUtils.postToWPThread("JmdnsManager_stopSrch", new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.error(TAG, "Out of Order stopSearch call. This should not happen");
                } else {
                    jmdnsManager.stopSearch();
                }
            }
        });
    }

    public void addDiscoveryRecord(final Description description) {
        ThreadUtils.postToWPThread("JmdnsManager" + "_addDR", new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.error(TAG, "Out of Order addDiscoveryRecord call. This should not happen");
                } else {
                    jmdnsManager.createOrResetService(description);
                }
            }
        });
    }

    public void removeDiscoveryRecord(Description description) {
        // This check runs on the calling thread before posting, so an unsupported description is
        // rejected without queuing any work. A supported one unregisters every service, not only
        // the one described.
        if (!WhisperLinkUtil.isDeviceManagerService(description)) {
            Log.warning(TAG, "Description not supported. Cannot remove service for Description: "
                    + description);
            return;
        }

        ThreadUtils.postToWPThread("JmdnsManager" + "_remDR", new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.error(TAG, "Out of Order removeDiscoveryRecord call. This should not happen");
                } else {
                    jmdnsManager.unregisterService();
                }
            }
        });
    }

    public void clearDiscoveredCache() {
        ThreadUtils.postToWPThread("JmdnsManager" + "_clrCache", new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.error(TAG, "Out of Order clearDiscoveredCache call. This should not happen");
                } else {
                    jmdnsManager.clearDiscoveredCache();
                }
            }
        });
    }

    public void resolve(final String serviceType, final String serviceName, final String subtype) {
        ThreadUtils.postToWPThread("JmdnsManager_resolve", new Runnable() {
            @Override
            public void run() {
                // Unlike the other calls, a resolve while stopped is dropped without any log.
                if (isStarted) {
                    jmdnsManager.resolve(serviceType, serviceName, subtype);
                }
            }
        });
    }

    private static final class JmdnsManager {
        private static final String WP_SERVICE_TYPE = "_amzn-wplay._tcp.local.";
        private static final String LOCAL_TYPE = ".local.";
        private final Context context;
        private final Explorer explorer;
        private final ThreadSafeJmdnsManager threadSafeJmdnsManager;
        /**
         * Starts at a random value and advances only when the advertised device or snapshot
         * changes. It becomes part of the advertised service name.
         */
        private int sequenceNumber = AndroidMdnsUtil.createRandomSequence();
        private WifiManager.MulticastLock multicastLock;
        /**
         * Holds the type whose listener is attached, or null when none is, so removeSearchListener
         * knows what to detach.
         */
        private volatile String lastPerformedSearch;
        /**
         * Together with lastUpdatedDevice, this records the last successful registration. Both are
         * cleared by unregisterService.
         */
        private String lastUpdatedSnapshot;
        private Device lastUpdatedDevice;
        private DiscoveryStore discoveryStore;
        private JmdnsServiceListener serviceListener;
        private JmDNS jmdns;
        private DescriptionProvider descriptionProvider;
        private Registrar.Iface registrar;

        public JmdnsManager(final ThreadSafeJmdnsManager threadSafeJmdnsManager, final Context context, final Explorer explorer) {
            this.context = context;
            this.explorer = explorer;
            this.threadSafeJmdnsManager = threadSafeJmdnsManager;
        }

        /**
         * The listener is built once and cached with the descriptionProvider present at first use.
         * Adding and removing a listener therefore passes the same instance.
         */
        private ServiceListener getServiceListener() {
            if (serviceListener == null) {
                serviceListener = new JmdnsServiceListener(explorer, threadSafeJmdnsManager, descriptionProvider);
            }
            return serviceListener;
        }

        /**
         * @return true if start is successful, false otherwise
         */
        private boolean startJmdns(final DescriptionProvider descriptionProvider,
                                   final DiscoveryStore discoveryStore,
                                   final Registrar.Iface registrar,
                                   final boolean isAccountHintSupported) {
            // The references are stored before the network check, so they are set even when the
            // start returns false.
            this.descriptionProvider = descriptionProvider;
            this.discoveryStore = discoveryStore;
            this.registrar = registrar;
            if (!NetworkUtil.isWifiOrEthernetConnected(context)) {
                Log.info(TAG, "Ignoring start, network is not connected." );
                return false;
            }
            Log.info(TAG, "Starting JMDNS");
            try {
                // The lock is taken before the socket is created so that multicast traffic is let
                // through while JmDNS runs.
                acquireMulticastLock();
                jmdns = JmDNS.create(InetAddress.getByName
                        (DeviceUtil.getLocalWlanOrEthernetIPAddress()));
                // The search is attached before the local service is registered.
                doSearch(isAccountHintSupported);
                createOrResetService(WhisperLinkUtil.getDeviceManagerServiceDescription());
            } catch (IOException e) {
                Log.error(TAG, "Failed to initialize JMDNS", e);
                releaseMulticastLock();
                Log.metric(null, "JMDNS_START_FAILURE", Log.LogHandler.Metrics.COUNTER, 1);
                return false;
            }
            return true;
        }

        private void stopJmdns() {
            // Services are unregistered while the JmDNS handle is still open.
            unregisterService();
            try {
                Log.info(TAG, "Stopping JMDNS");
                jmdns.close();
            } catch (IOException e) {
                Log.error(TAG, "Failed to stop JMDNS", e);
                Log.metric(null, "JMDNS_STOP_FAILURE", Log.LogHandler.Metrics.COUNTER, 1);
            } finally {
                // The lock is released in finally, so it is freed even when close throws.
                releaseMulticastLock();
            }

            // This must run before descriptionProvider and registrar are nulled below, because it
            // uses both.
            DiscoveryUtil.disableDiscoveredDevices(explorer, descriptionProvider, registrar);

            //release references held by fields
            jmdns = null;
            descriptionProvider = null;
            discoveryStore = null;
            registrar = null;
        }

        private void resetSearch(Device currentDevice) {
            // if the account hint changed,
            // disable all devices and re-search with new hint.
            String lastAccountHint = lastUpdatedDevice == null ? null : lastUpdatedDevice.getAccountHint();
            // If the hint differs from the one in the last registration, known devices are
            // disabled and the search restarts on the subtype. An example is a last hint of "a"
            // and a current hint of "b". With no registration yet, the last hint counts as null.
            if (!StringUtil.sameString(lastAccountHint, currentDevice.getAccountHint())) {
                Log.debug(TAG, "account hint changed, disable all devices known");
                discoveryStore.disableAllDevices(explorer);
                //search with the account hint subtype
                doSearch(true);
            }

        }

        private void doSearch(boolean isAccountHintSupported) {
            try {
                // The previous listener is detached first, so at most one type is listened to.
                // When no hint is available, the early return leaves no search active.
                removeSearchListener();
                String type = isAccountHintSupported ? getTypeWithSubType() : WP_SERVICE_TYPE;
                if (type == null) {
                    Log.info(TAG, "Not searching, account hint null or empty");
                    return;
                }

                jmdns.addServiceListener(type, getServiceListener());
                // This is recorded only after addServiceListener succeeds. A failed add leaves the
                // field null.
                lastPerformedSearch = type;

            } catch (Exception e) {
                Log.error(TAG, "failed adding service listener", e);
            }
        }

        private void stopSearch() {
            removeSearchListener();
            // Tells the provider that this explorer's search ended after the listener is detached.
            descriptionProvider.searchComplete(explorer);
        }

        private void removeSearchListener() {
            try {
                if (lastPerformedSearch != null) {
                    jmdns.removeServiceListener(lastPerformedSearch, getServiceListener());
                    lastPerformedSearch = null;
                }
            } catch (Exception e) {
                Log.error(TAG, "failed removing service listener", e);
            }
        }

        /**
         * With a hint "abc", this builds "_abc._sub._amzn-wplay._tcp.local.". A null or empty hint
         * yields null, which doSearch treats as "do not search".
         */
        private String getTypeWithSubType() {
            String accountHint = AndroidMdnsUtil.getAccountHint();
            if (!StringUtil.isEmpty(accountHint)) {
                return "_" + accountHint + "._sub._amzn-wplay._tcp" + LOCAL_TYPE;
            }
            return null;
        }

        /**
         * Unregister all services.
         */
        private void unregisterService() {
            // Clearing these makes the next createOrResetService see a change, because the local
            // device never equals null, so the sequence number advances.
            lastUpdatedDevice = null;
            lastUpdatedSnapshot = null;
            try {
                jmdns.unregisterAllServices();
            } catch (Exception e) {
                Log.error(TAG, "failed unregistering service", e);
            }
        }

        /**
         * The listener's own record and the JmDNS record cache are both cleared. The cast assumes
         * the instance from JmDNS.create is a JmDNSImpl, and otherwise it throws
         * ClassCastException.
         */
        private void clearDiscoveredCache() {
            if (serviceListener != null) {
                serviceListener.clearDiscoveredCache();
            }
            ((javax.jmdns.impl.JmDNSImpl) jmdns).getCache().clear();
        }

        private void createOrResetService(final Description description) {
            Log.debug(TAG, "Creating or resetting service for Description: " + description);
            if (!WhisperLinkUtil.isDeviceManagerService(description)) {
                Log.warning(TAG, "Description not supported. Unable to create or reset service for Description: "
                        + description);
                return;
            }
            try {
                // Everything is withdrawn before the current record is registered. If the
                // withdrawal fails, nothing is re-registered.
                jmdns.unregisterAllServices();
            } catch (Exception e) {
                Log.error(TAG, "Failed unregistering service", e);
                return;
            }
            String currentSnapshot = discoveryStore.getLocalSnapshotHash();
            Device localDevice = WhisperLinkUtil.getLocalDevice(true);
            // The change is measured against the last successful registration, so after a failed
            // registration the next call again counts as changed.
            boolean changed = !localDevice.equals(lastUpdatedDevice) ||
                    !StringUtil.sameString(lastUpdatedSnapshot, currentSnapshot);
            Log.debug(TAG, String.format("Last updated snapshot: %s Current snapshot: %s Changed: %s",
                    lastUpdatedSnapshot, currentSnapshot, changed));
            registerService(localDevice, description, currentSnapshot, changed);
            // This runs even when registerService skipped or failed to register.
            discoveryStore.addSelfToHashServiceMap();
        }

        private void registerService(Device localDevice, Description localDescription, String currentSnapshot, boolean changed) {
            //if the device or snapshot changed, advance the sequence number
            if (changed) {
                // The sequence advances before the inet-route check, so a skipped registration
                // still consumes a number.
                sequenceNumber = AndroidMdnsUtil.getNextSequence(sequenceNumber);
            }

            // The advertised port comes from the unsecure port of the inet route, so without that
            // route there is nothing to advertise.
            if (!localDevice.getRoutes().containsKey("inet")) {
                Log.warning(TAG, "skipping registerService as local device does not contain inet route");
                return;
            }

            int port = localDevice.getRoutes().get("inet").getUnsecurePort();
            String avahiName = AndroidMdnsUtil.compileAvahiServiceName(localDescription.getSid(),
                    localDevice.getUuid(), currentSnapshot, sequenceNumber);

            Map<String, String> attributes = AndroidMdnsUtil.compileAvahiTxtRecordPairs("tcp", null, localDevice, localDescription);
            // Entries with empty values are dropped through the iterator, which allows removal
            // during iteration without a ConcurrentModificationException.
            for (Iterator<Map.Entry<String, String>> iterator = attributes.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, String> entry = iterator.next();
                if (StringUtil.isEmpty(entry.getValue())) {
                    iterator.remove();
                }
            }

            // The account hint is passed as the service subtype, and weight and priority are both
            // 0.
            ServiceInfo serviceInfo = ServiceInfo.create(WP_SERVICE_TYPE, avahiName, AndroidMdnsUtil.getAccountHint(), port, 0, 0, attributes);
            try {
                jmdns.registerService(serviceInfo);
                // The snapshot and device are recorded only on success, and they feed the change
                // test in createOrResetService and resetSearch.
                lastUpdatedSnapshot = currentSnapshot;
                lastUpdatedDevice = localDevice;
                Log.debug(TAG, "Successfully registered. Service Name: " + serviceInfo.getName());
            } catch (IOException e) {
                Log.error(TAG, "Failed to register service", e);
            }
        }

        private void resolve(String serviceType, String serviceName, String subtype) {
            Log.info(TAG, String.format("Requesting to resolve service Service Type: %s Service Name: %s Subtype: %s",
                    serviceType, serviceName, subtype));
            // JmDNS answers asynchronously. Any resolved info comes back through the registered
            // listener rather than from this call.
            jmdns.requestServiceInfo(serviceType, serviceName);
        }

        private void acquireMulticastLock() {
            // A new lock is created only when none is held, so repeated starts do not stack
            // acquisitions.
            if (multicastLock == null || !multicastLock.isHeld()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                multicastLock = wifiManager.createMulticastLock("WP JMDNS Explorer");
                multicastLock.acquire();
                Log.debug(TAG, "Multicast Lock acquired");
            }
        }

        private void releaseMulticastLock() {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
                // The field is nulled so that the next acquire creates a fresh lock.
                multicastLock = null;
                Log.debug(TAG, "Multicast Lock released");
            }
        }

    }
}
