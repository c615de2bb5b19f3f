/*
 * Discovers remote devices over Bluetooth and pushes local service additions and removals to peers
 * over the "bt" transport. After start registers this explorer with the Bluetooth connection
 * manager, each newly found Bluetooth device goes into a DiscoveryQueue. Five seconds after the
 * last new device, the queue starts a worker thread. That thread cancels adapter discovery,
 * exchanges service lists with each queued device and reports the results to the description
 * provider, retrying failed devices a few times. Record additions and removals each run on a fresh
 * thread that asks the registrar for known device-manager peers and calls each one reachable over
 * Bluetooth. Calls on the shared connection manager are serialized by locking on it.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.bluetooth.BluetoothDevice;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.port.android.transport.BluetoothConnectionManager;
import com.amazon.whisperlink.port.android.transport.TBluetoothSocketFactory;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ProtocolException;

/**
 * Provides bluetooth explorer functionality on the Android platform.
 */
public class AndroidBluetoothExplorer implements Explorer, BluetoothConnectionManager.BTListener {

    private static final String TAG = "AndroidBluetoothExplorer";
    private BluetoothConnectionManager btManager;
    private boolean started;
    /**
     * Set only in start, and dereferenced by stopSearch, discoveryStopped, setEnabled(false) and
     * onNetworkDisconnected, so those must not run before the first start.
     */
    private DescriptionProvider provider;
    /**
     * One queue is created with the explorer and reused across search sessions; newSession resets
     * only part of its state.
     */
    private DiscoveryQueue discoveryQueue = new DiscoveryQueue();

    public AndroidBluetoothExplorer() {
        // The cast requires the platform to register a TBluetoothSocketFactory under "bt"; without
        // any such channel, construction fails with a RuntimeException.
        TBluetoothSocketFactory channel = (TBluetoothSocketFactory) PlatformCoreManager.getPlatform()
                .getExternalChannel("bt");
        if (channel == null) {
            throw new RuntimeException("BT channel not setup.");
        }
        btManager = channel.getCommunicationManager();
        started = false;
    }

    /**
     * Locks this and then btManager; stop takes them in the same order. The started flag keeps the
     * listener from being registered twice.
     */
    @Override public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate notifier) {
        if (!started) {
            synchronized (btManager) {
                btManager.registerListener(this);
            }
            this.provider = provider;
            started = true;
        }
    }

    @Override public synchronized void stop(boolean async) {
        if (started) {
            synchronized (btManager) {
                btManager.deregisterListener(this);
            }
            started = false;
        }
    }

    @Override public String getExplorerIdentifier() {
        return "bt";
    }

    @Override public String[] getAssociatedTransportIdentifiers() {
        return new String[] { "bt" };
    }

    @Override public void clearDiscoveredCache() {
        // No such cache at the moment.
    }

    @Override public void makeDiscoverable() {
        synchronized (btManager) {
            // Asks the manager to become discoverable only when it is not already, so repeated
            // calls do not restart it.
            if (!btManager.isDiscoverable()) {
                btManager.setDiscoverable();
            }
        }
    }

    @Override public void stopDiscoverable() {
        // This is a no-op.
    }

    @Override public boolean isDiscoverable() {
        synchronized (btManager) {
            return btManager.isDiscoverable();
        }
    }

    @Override public void discoverableFinished() {
        stopDiscoverable();
    }

    @Override public void search(boolean flush) {
        Log.perf(TAG, "BlueToothE2E_Discovery",
                "Perf Logging", Log.LogHandler.PerfIndicator.START);
        synchronized (btManager) {
            // Start a discovery queue and get things going.
            discoveryQueue.newSession();
            if (!btManager.isSearching()) {
                // Adapter discovery is started only when the manager is not already searching;
                // found devices then arrive through deviceFound. If the adapter refuses to start,
                // stopSearch reports the search complete at once.
                if (!btManager.getBluetoothAdapter().startDiscovery()) {
                    stopSearch();
                    Log.error(TAG, "Failed to start Bluetooth discovery.");
                }
            }
        }
    }

    @Override public void stopSearch() {
        synchronized (btManager) {
            if (btManager.isSearching()) {
                // Cancels adapter discovery and stops the queue worker; provider.searchComplete is
                // called even when neither was running.
                if (!btManager.getBluetoothAdapter().cancelDiscovery()) {
                    Log.error(TAG, "Failed to stop Bluetooth discovery.");
                }
            }
            if (discoveryQueue.isRunning()) {
                discoveryQueue.stop();
            }
            provider.searchComplete(this);
        }
    }

    /**
     * Runs the given runnable in a worker thread.
     *
     * @param runnable to run
     */
    private void runInWorker(Runnable runnable) {
        // Each call spawns a new unpooled thread, so an add and a remove for the same description
        // can run concurrently in either order.
        Thread t = new Thread(runnable);
        t.start();
    }

    @Override
    public void addDiscoveryRecord(final Description description) {
        // Returns at once; the registrar lookup and the per-peer notifications happen on the
        // worker thread.
        runInWorker(new Runnable() {
            @Override
            public void run() {
                Description dmSD = WhisperLinkUtil.getDeviceManagerServiceDescription();

                // Get all known devices that offer the device manager service.
                List<Device> devices = null;
                Connection<Registrar.Iface, Registrar.Client> conn = null;
                try {
                    conn = WhisperLinkUtil.getRegistrarConnection();
                    devices = conn.getClient().getKnownDevices(new SimpleFilter.ServiceIdFilter(dmSD.sid));
                } catch (Exception e) {
                    Log.error(TAG, "Exception when gettign known devices from registrar :", e);
                } finally {
                    if (conn != null) {
                        // The registrar connection is closed before the peer loop, which then
                        // works only from the fetched list.
                        conn.close();
                    }
                }

                // Any registrar failure leaves devices null, and this update is then dropped with
                // no retry.
                if (devices == null) {
                    Log.info(TAG, "known devices null");
                    return;
                }

                List<Description> descriptions = new ArrayList<Description>();
                // remoteServicesFound takes a list, so the single description is wrapped in a
                // one-element list.
                descriptions.add(description);

                Device localDevice = WhisperLinkUtil.getLocalDevice(true);

                for (Device device : devices) {
                    if (WhisperLinkUtil.isLocalDevice(device)) {
                        continue;
                    }
                    // Peers with no "bt" route are skipped and get no update from this explorer.
                    if (device.routes == null || !device.routes.containsKey("bt")) {
                        Log.debug(TAG, "No BT route to device :" + device.uuid + ": skipping"
                                + " service addition update.");
                        continue;
                    }
                    // Tell the remote device manager about this service over Bluetooth.
                    Connection<DeviceManager.Iface, DeviceManager.Client> deviceConn = null;
                    try {
                        // Each peer gets its own connection, closed in finally. A failure on one
                        // peer is logged and the loop moves to the next peer.
                        deviceConn = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                                device,
                                dmSD,
                                new DeviceManager.Client.Factory());
                        deviceConn.connect("bt")
                                .remoteServicesFound(localDevice, descriptions, getExplorerIdentifier());
                    } catch (Exception e) {
                        Log.error(TAG, "Exception when calling device manager service :", e);
                    } finally {
                        if (deviceConn != null) {
                            deviceConn.close();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void removeDiscoveryRecord(Description description) {
        runInWorker(new Runnable() {
            @Override
            public void run() {
                Description dmSD = WhisperLinkUtil.getDeviceManagerServiceDescription();

                // Get all known devices that offer the device manager service.
                List<Device> devices = null;
                Connection<Registrar.Iface, Registrar.Client> conn = null;
                try {
                    conn = WhisperLinkUtil.getRegistrarConnection();
                    devices = conn.getClient().getKnownDevices(new SimpleFilter.ServiceIdFilter(dmSD.sid));
                } catch (Exception e) {
                    Log.error(TAG, "Exception when getting known devices from registrar :", e);
                } finally {
                    if (conn != null) {
                        conn.close();
                    }
                }

                // Same flow as addDiscoveryRecord, except that a failed registrar lookup returns
                // without logging.
                if (devices == null) return;

                List<Description> descriptions = new ArrayList<Description>();
                descriptions.add(description);

                Device localDevice = WhisperLinkUtil.getLocalDevice(true);

                for (Device device : devices) {
                    if (WhisperLinkUtil.isLocalDevice(device)) {
                        continue;
                    }
                    if (device.routes == null || !device.routes.containsKey("bt")) {
                        Log.debug(TAG, "No BT route to device :" + device.uuid + ": skipping"
                                + " service deletion update.");
                        continue;
                    }

                    // Tell the remote device manager over Bluetooth that this service is gone.
                    Connection<DeviceManager.Iface, DeviceManager.Client> deviceConn = null;
                    try {
                        deviceConn = new Connection<DeviceManager.Iface, DeviceManager.Client>(device, dmSD,
                                new DeviceManager.Client.Factory());
                        // Notifies the peer's device manager over Bluetooth that the service is
                        // gone, using the same one-element list.
                        deviceConn.connect("bt").remoteServicesLost(localDevice,
                                descriptions, getExplorerIdentifier());
                    } catch (Exception e) {
                        Log.error(TAG, "Exception when calling device manager service on :" +
                                WhisperLinkUtil.printDeviceUuid(device), e);
                    } finally {
                        if (deviceConn != null) {
                            deviceConn.close();
                        }
                    }
                }
            }
        });
    }

    @Override public void announceDiscoveryRecords(ServiceUpdate updateNotifier) {
        // No-op
    }

    @Override public void reAnnounceDiscoveryRecords(ServiceUpdate updateNotifier, boolean async) {
        // No-op
    }

    @Override public boolean isExplorerPrivate() {
        return false;
    }

    /**
     * A discovery helper that implements a queue for Bluetooth discovery.
     * Found devices are processed one at a time on a worker thread, and devices
     * whose service discovery failed are retried a limited number of times.
     */
    private class DiscoveryQueue implements Runnable {
        /**
         * Quiet period in milliseconds after the last newly added device before the worker is
         * poked.
         */
        static final private int FOUND_DEVICE_TIMEOUT = 5000;
        /**
         * Base pause in milliseconds between retries, divided by the number of failing devices:
         * with 4 failed devices the pause is 1000 / 4 = 250 ms.
         */
        static final private long MIN_RETRY_INTERVAL = 1000;
        /**
         * Counts every attempt, including the first. A first failure is recorded as 1, a failed
         * retry makes 2 and a second failed retry makes 3 ≥ 3, so a device gets three attempts in
         * all.
         */
        static final private int MAX_RETRIES_FOR_SERVICE_DISCOVERY = 3;

        /**
         * FIFO of devices waiting for service exchange; guarded by the queue's monitor.
         */
        List<BluetoothDevice> queue = new ArrayList<BluetoothDevice>();
        /**
         * Devices already queued in this session. contains uses BluetoothDevice.equals, so a
         * repeated discovery of the same device is ignored.
         */
        List<BluetoothDevice> triedConnection = new ArrayList<BluetoothDevice>();
        List<DeviceRetries> failedDevices = new ArrayList<DeviceRetries>();
        /**
         * Volatile because isRunning reads it without taking the queue lock.
         */
        volatile boolean running = false;
        /**
         * The single pending poke; each new device cancels and replaces it.
         */
        TimerTask task = null;
        Timer foundDeviceTimer = new Timer();

        synchronized void add(BluetoothDevice device) {
            if (device == null) {
                Log.warning(TAG, "Cannot add null device to queue");
                return;
            }
            Log.debug(TAG, "Trying to add device with MAC :" + device.getAddress());
            boolean wasAdded = false;
            // Only a device not yet tried in this session is queued, and only such a device
            // restarts the timer.
            if (!triedConnection.contains(device)) {
                queue.add(device);
                triedConnection.add(device);
                wasAdded = true;
            }
            if (wasAdded) {
                // If we find a device, we restart the timer and wait for 5 seconds before poking the queue.
                if (task != null) {
                    task.cancel();
                }
                // Debounce: with devices found at 0 s and 3 s, the first task is cancelled and the
                // worker is poked at 8 s.
                task = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (DiscoveryQueue.this) {
                            poke();
                        }
                    }
                };
                foundDeviceTimer.schedule(task, FOUND_DEVICE_TIMEOUT);
            }
        }

        synchronized void newSession() {
            // The queue and the failed list are left intact, so leftovers from an earlier session
            // are still processed.
            triedConnection.clear();
            if (task != null) {
                task.cancel();
            }
        }

        synchronized void poke() {
            // Starts the worker thread the first time. Later calls only wake a worker blocked in
            // wait(0).
            if (!running) {
                running = true;
                Thread t = new Thread(this);
                t.start();
            } else {
                this.notifyAll();
            }
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Clears running and wakes the worker so it leaves its loop. A device being processed
         * outside the lock finishes first.
         */
        synchronized void stop() {
            running = false;
            if (task != null) {
                task.cancel();
            }
            notifyAll();
        }

        @Override
        public void run() {
            while (running) {
                BluetoothDevice device = null;
                synchronized (DiscoveryQueue.this) {
                    Log.debug(TAG, "Starting processing. Discovery Queue size :" + queue.size());
                    // Fresh devices are always served before any retry; retries run only once the
                    // queue is empty.
                    if (queue.size() > 0) {
                        device = queue.remove(0);
                    } else {
                        // The whole retry pass holds the queue lock through its sleeps and network
                        // exchanges, so add, poke, stop and newSession block until the failed list
                        // drains.
                        while (failedDevices.size() > 0) {
                            // Shorten the retry interval as the number of failing devices grows.
                            long retryInterval = MIN_RETRY_INTERVAL / failedDevices.size();
                            try {
                                Thread.sleep(retryInterval);
                            } catch (InterruptedException e) {
                                Log.debug(TAG, "Interrupted", e);
                            }
                            // Takes the head and, if retries remain, appends it to the tail,
                            // cycling round-robin through the failing devices.
                            DeviceRetries failedBTDevice = failedDevices.remove(0);
                            boolean succeeded = false;
                            try {
                                succeeded = getServicesFrom(failedBTDevice.getDevice());
                            } catch (Exception e) {
                                Log.error(TAG, "Failed to retry service discovery on Bluetooth device", e);
                            }
                            if (!succeeded) {
                                failedBTDevice.incrementRetries();
                                // Once attempts are exhausted the device leaves both lists, so a
                                // later deviceFound in the same session can queue it again.
                                if (failedBTDevice.getNumRetries() >= MAX_RETRIES_FOR_SERVICE_DISCOVERY) {
                                    Log.debug(TAG, "Removing the device from tried devices to give it another chance");
                                    triedConnection.remove(failedBTDevice.getDevice());
                                } else {
                                    // Retries remain, so push back the failure.
                                    failedDevices.add(failedBTDevice);
                                }
                            }
                        }
                        Log.perf(TAG, "BlueToothE2E_Discovery",
                                "Perf Logging", Log.LogHandler.PerfIndicator.END);
                        try {
                            // Waits with no timeout until poke or stop calls notifyAll; continue
                            // then rechecks running before the next device.
                            wait(0);
                        } catch (InterruptedException e) {
                            Log.debug(TAG, "Interrupted", e);
                        }
                        continue;
                    }
                }

                try {
                    Log.info(TAG, "Cancelling discovery before connecting to devices.");

                    // Adapter discovery is cancelled before every connection attempt, and the
                    // provider is told the search is complete each time a device is processed.
                    btManager.getBluetoothAdapter().cancelDiscovery();
                    provider.searchComplete(AndroidBluetoothExplorer.this);

                    // Only a false result is queued for retry; an exception from getServicesFrom
                    // is logged and the device is not retried.
                    if (!getServicesFrom(device)) {
                        // Service discovery failed on the first attempt
                        failedDevices.add(new DeviceRetries(device, 1));
                    }

                } catch (Exception e) {
                    Log.error(TAG, "Failed to discover services on Bluetooth device: " +
                            device.getName(), e);
                }
            }
        }

        /**
         * Performs service discovery on a given device and notifies the provider
         * about the results of the service discovery.
         *
         * @param device
         * @return true if discovery succeeded, false if it failed.
         */
        private boolean getServicesFrom(BluetoothDevice device) {
            Log.debug(TAG, "Getting services from :" + device.getAddress());
            // Builds the route from the device's MAC address. A null result means the exchange
            // failed, and nothing is reported to the provider.
            DeviceServices services = DiscoveryUtil.exchangeServicesAndGetUuid("bt",
                    RouteUtil.createRouteWithMacAddr(device.getAddress()), AndroidBluetoothExplorer.this);
            // Ends the per-device perf measurement started in deviceFound, whether or not the
            // exchange succeeded.
            Log.perf(TAG, "BlueTooth_Discovery_Device",
                    "Perf Logging", Log.LogHandler.PerfIndicator.END);
            if (services != null) {
                Device rdevice = services.getDevice();
                // The device is reported before its services, so the provider already knows the
                // device when each serviceFound arrives.
                provider.deviceFound(AndroidBluetoothExplorer.this, rdevice);
                for (Description service : services.getServices()) {
                    provider.serviceFound(AndroidBluetoothExplorer.this, service, rdevice);
                }
                return true;
            }
            return false;
        }
    }

    @Override public void connected(boolean state, BluetoothDevice device) {
        // There's nothing we can do here.
    }

    @Override public void deviceFound(BluetoothDevice device) {
        Log.perf(TAG, "BlueTooth_Discovery_Device",
                "Perf Logging", Log.LogHandler.PerfIndicator.START);
        // Called by the connection manager for each device the adapter finds; the queue decides
        // whether to process it.
        discoveryQueue.add(device);
    }

    @Override public void discoveryStarted() {
        // Nothing to do here. The queue is started explicitly.
    }

    @Override public void discoveryStopped() {
        // When adapter discovery ends, the queue is poked at once instead of waiting for the rest
        // of the debounce timer.
        provider.searchComplete(this);
        discoveryQueue.poke();
    }

    @Override public boolean isEnabled() {
        synchronized (btManager) {
            return btManager.isEnabled();
        }
    }

    @Override public void setEnabled(boolean enabled) {
        // Disabling is handled as the end of discovery; enabling does nothing here.
        if (!enabled) {
            discoveryStopped();
        }
    }

    @Override public void onNetworkConnected(String macAddr) {
        // Do nothing.
    }

    @Override public void onNetworkDisconnected(String macAddr) {
        // Send device lost notifications to the provider for all known remote devices.
        final RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        List<Device> remoteDevices = null;
        try {
            // The macAddr argument is not consulted: every non-local device the registrar returns
            // is reported lost.
            remoteDevices = registrar.getKnownDevices(null);
            for (Device device : remoteDevices) {
                if (!WhisperLinkUtil.isLocalDevice(device)) {
                    provider.deviceLost(this, device);
                }
            }
        } catch (ProtocolException e) {
            Log.warning(TAG, "Exception when connecting to registrar for searching", e);
        }
    }

    /**
     * Pairs a device with its count of failed service-exchange attempts.
     */
    private static class DeviceRetries {
        private final BluetoothDevice device;
        private int numRetries;

        /**
         * numFailures is the starting count; the worker passes 1 after the first failed attempt.
         */
        public DeviceRetries(BluetoothDevice device, int numFailures) {
            this.device = device;
            this.numRetries = numFailures;
        }

        @Override public boolean equals(Object o) {
            boolean isEqual = false;
            if (o instanceof DeviceRetries) {
                DeviceRetries other = (DeviceRetries) o;
                // Devices compare by MAC address, and two null devices compare equal.
                if ((device != null && other.device != null
                        && device.getAddress() != null && device.getAddress().equals(other.device.getAddress()))
                        || (device == null && other.device == null)) {
                    isEqual = true;
                }
            }
            return isEqual;
        }

        @Override public int hashCode() {
            return this.device != null ? this.device.hashCode() : 0;
        }

        public int getNumRetries() {
            return numRetries;
        }

        public void incrementRetries() {
            this.numRetries++;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

    }
}
