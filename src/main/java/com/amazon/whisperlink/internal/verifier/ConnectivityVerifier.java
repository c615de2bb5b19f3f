/*
 * checkConnectivity fans out one task per device route onto an executor of up to five threads, and
 * when the executor rejects a task the caller runs the check itself. Each check probes the route
 * with a 30-second timeout. On failure it reports the device lost to every explorer on that
 * channel and queues the uuid and channel with the DeviceLostVerifier. start must come before use:
 * it initializes the executor and then the lost-device verifier, and stop shuts them down in the
 * reverse order.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Checks whether devices reported unreachable still answer on each of their routes. A route that
 * does not answer is reported lost to the explorers of that channel, and handed to the
 * DeviceLostVerifier, which keeps trying and reports the device found again when it answers.
 */
public class ConnectivityVerifier implements DeviceStateVerifier {
    private static final String TAG = "ConnectivityVerifier";
    private static final int CONNECTION_TIMEOUT = 30000;
    private static final int MAX_THREADS = 5;
    private final DiscoveryManager discoveryManager;
    private final DeviceLostVerifier deviceLostVerifier;
    private final TaskExecutor executor = new TaskExecutor(TAG);

    public ConnectivityVerifier(DiscoveryManager discoveryManager) {
        this.discoveryManager = discoveryManager;
        this.deviceLostVerifier = new DeviceLostVerifier(discoveryManager);
    }

    @Override
    public synchronized void start() {
        executor.initialize(MAX_THREADS, new ThreadPoolExecutor.CallerRunsPolicy(), true);
        deviceLostVerifier.start();
    }

    @Override
    public synchronized void stop() {
        deviceLostVerifier.stop();
        executor.shutDown(2000, 5000);
    }

    @Override
    public void clear() {
        deviceLostVerifier.clear();
    }

    @Override
    public void clear(String channel) {
        deviceLostVerifier.clear(channel);
    }

    public void checkConnectivity(List<Device> devices) {
        for (final Device device : devices) {
            if (device == null || device.getRoutes() == null) {
                continue;
            }
            // Iterates over a copy of the route keys, so later route changes on the device do not
            // disturb the loop. Null devices and devices without routes are skipped. Example: two
            // devices with two routes each give four tasks.
            for (final String channel : new ArrayList<String>(device.getRoutes().keySet())) {
                executor.execute("checkConnectivity", new Runnable() {
                    @Override
                    public void run() {
                        check(device, channel);
                    }
                });
            }
        }
    }

    void check(Device device, String channel) {
        if (WhisperLinkUtil.checkConnectivity(device, channel, CONNECTION_TIMEOUT)) {
            return;
        }
        Log.info(TAG, "device " + device.getUuid() + " unreachable on " + channel);
        // Every explorer on the failed channel hears of the loss, even when the device may still
        // answer on its other routes.
        for (Explorer explorer : discoveryManager.getExplorersByTransport(channel)) {
            discoveryManager.deviceLost(explorer, device);
        }
        deviceLostVerifier.addNewTask(device.getUuid(), channel);
    }
}
