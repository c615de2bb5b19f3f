/*
 * Runs a dedicated thread that takes ripe lost-device confirmation tasks from the verifier and
 * hands each one to the shared task executor. Each worker looks up the device as disabled on the
 * task's channel and tries to connect within 30 seconds. On success it reports the device as found
 * to every explorer for that channel; on failure it asks the verifier to queue a later,
 * longer-delayed attempt. The thread ends when interrupted or when the verifier returns no task.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

public class DeviceLostTaskDispatcher extends Thread {
    private static final String TAG = "DeviceLostTaskDispatcher";
    private static final int DEFAULT_CONFIRMATION_CONNECTION_TIMEOUT = 30000;
    private final DeviceLostVerifier deviceLostVerifier;
    private final TaskExecutor executor;
    private final DiscoveryManager discoveryManager;

    public DeviceLostTaskDispatcher(DeviceLostVerifier deviceLostVerifier, DiscoveryManager discoveryManager, TaskExecutor executor) {
        super(ThreadUtils.getWPGroup(), TAG);
        this.deviceLostVerifier = deviceLostVerifier;
        this.discoveryManager = discoveryManager;
        this.executor = executor;
    }

    @Override
    public void run() {
        // The interrupt check alone is not enough, because the verifier swallows the
        // InterruptedException from its blocking take, which clears the flag.
        while (!Thread.currentThread().isInterrupted()) {
            // Blocks until a task's delay has expired; null means the wait was interrupted.
            DeviceLostVerifierTask nextTask = deviceLostVerifier.getNextTask();
            if (nextTask != null) {
                executor.execute(new WorkerTask(nextTask));
            } else {
                // Leaving on null is what actually stops the thread after stop() interrupts it,
                // since the interrupt flag has already been cleared by then.
                break;
            }
        }
    }

    private class WorkerTask extends TaskExecutor.Task {
        private final DeviceLostVerifierTask confirmationTask;

        public WorkerTask(DeviceLostVerifierTask confirmationTask) {
            this.confirmationTask = confirmationTask;
        }

        @Override
        protected void doRun() {
            String uuid = confirmationTask.getUuid();
            String channel = confirmationTask.getChannel();
            // Null means the device is no longer disabled or has lost its route on this channel,
            // so there is nothing left to confirm and any queued task for the pair is dropped.
            Device device = deviceLostVerifier.getDisabledDevice(uuid, channel);
            if (device == null) {
                deviceLostVerifier.removeTask(uuid, channel);
                return;
            }
            boolean success = connectToDevice(device, channel);
            Log.debug(TAG, "device=" + WhisperLinkUtil.printDeviceUuidAndRoutes(device) + ", channel=" + channel + ", success=" + success);
            if (success) {
                // Reconnection succeeded, so the device is reported as found again rather than
                // staying lost.
                triggerDeviceCallback(device, channel);
            } else {
                // The verifier schedules a follow-up with a doubled delay, or nothing once the
                // multiplier cap is passed.
                deviceLostVerifier.addNextTask(confirmationTask);
            }
        }
    }

    private void triggerDeviceCallback(Device device, String channel) {
        // Every explorer on this transport gets the callback.
        for (Explorer explorer : discoveryManager.getExplorersByTransport(channel)) {
            discoveryManager.deviceFound(explorer, device);
        }
    }

    /**
     * Package-private connectivity probe with a 30000 ms timeout; the result decides between the
     * found callback and the retry.
     */
    boolean connectToDevice(Device device, String channel) {
        return WhisperLinkUtil.checkConnectivity(device, channel, DEFAULT_CONFIRMATION_CONNECTION_TIMEOUT);
    }
}
