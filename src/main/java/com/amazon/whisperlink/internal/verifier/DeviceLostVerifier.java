/*
 * Keeps a delay queue of lost-device confirmation tasks, each keyed by uuid and channel, and runs
 * a dispatcher thread plus a one-thread executor that re-check them. addNewTask replaces any task
 * for the same pair and schedules a check after the minimum interval (one minute by default),
 * except on the cloud channel. After a failed check, addNextTask schedules a follow-up with a
 * longer delay. start() must run before any task is processed. stop() interrupts the dispatcher
 * and shuts the executor down, waiting 2 seconds before forcing and 5 seconds in total.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;

import java.util.Iterator;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public class DeviceLostVerifier implements DeviceStateVerifier {
    private static final String TAG = "DeviceLostVerifier";
    private static final int MAX_CONFIRM_LOST_EXECUTOR_THREADS = 1;
    private static final long TIMEOUT_BEFORE_FORCE = TimeUnit.SECONDS.toMillis(2);
    private static final long TOTAL_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
    private static final long CONFIRMATION_INTERVAL_IN_MILLIS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Delay in milliseconds before the first check; each later check multiplies it.
     */
    private final long minDevicecLostInterval;
    private final DiscoveryManager discoveryManager;
    private final TaskExecutor executor;

    @Concurrency.GuardedBy("this")
    private final DelayQueue<DeviceLostVerifierTask> devicesToConfirmLost;
    @Concurrency.GuardedBy("this")
    private DeviceLostTaskDispatcher dispatcher;

    public DeviceLostVerifier(DiscoveryManager discoveryManager) {
        this(discoveryManager, CONFIRMATION_INTERVAL_IN_MILLIS);
    }

    /**
     * Package-private so a shorter interval can be supplied instead of one minute.
     */
    DeviceLostVerifier(DiscoveryManager discoveryManager, long minDevicecLostInterval) {
        this.discoveryManager = discoveryManager;
        this.minDevicecLostInterval = minDevicecLostInterval;
        devicesToConfirmLost = new DelayQueue<>();
        executor = new TaskExecutor(TAG);
    }

    /**
     * Not synchronized, so the blocking take does not hold the lock that addNewTask and the clear
     * methods need; DelayQueue is thread-safe on its own.
     */
    public DeviceLostVerifierTask getNextTask() {
        DeviceLostVerifierTask task = null;
        try {
            task = devicesToConfirmLost.take();
        } catch (InterruptedException e) {
            Log.debug(TAG, "Interrupted while waiting for next task");
        }
        return task;
    }

    public Device getDisabledDevice(String uuid, String channel) {
        Device disabledDevice = discoveryManager.getDisabledDevice(uuid);
        // A device counts as disabled on this channel only if it exists, has routes, and one of
        // them is for the channel.
        if (disabledDevice == null || disabledDevice.getRoutesSize() == 0 || !disabledDevice.getRoutes().containsKey(channel)) {
            return null;
        }
        return disabledDevice;
    }

    public synchronized void addNewTask(String uuid, String channel) {
        // Removing first keeps a single task per pair, and the new task restarts the backoff at
        // multiplier 1.
        removeTask(uuid, channel);
        if (shouldRetryToRecoverDevice(channel)) {
            devicesToConfirmLost.add(new DeviceLostVerifierTask(minDevicecLostInterval, uuid, channel));
        }
    }

    private boolean shouldRetryToRecoverDevice(String channel) {
        // Tasks on the cloud channel are never queued, so devices on it get no reconnection
        // checks.
        return !"cloud".equals(channel);
    }

    public synchronized void addNextTask(DeviceLostVerifierTask task) {
        DeviceLostVerifierTask nextTask = task.getNextTask();
        // Nothing is queued once the doubled multiplier passes the cap, or if a task for the pair
        // was added while the check ran; this avoids a duplicate.
        if (nextTask == null || hasExistingTask(nextTask.getUuid(), nextTask.getChannel())) {
            return;
        }
        devicesToConfirmLost.add(nextTask);
    }

    @Override
    public synchronized void start() {
        // A single worker thread, so connectivity checks run one at a time.
        executor.initialize(MAX_CONFIRM_LOST_EXECUTOR_THREADS);
        dispatcher = new DeviceLostTaskDispatcher(this, discoveryManager, executor);
        dispatcher.start();
    }

    @Override
    public synchronized void stop() {
        if (dispatcher != null) {
            // The interrupt ends the dispatcher's blocking take; queued tasks stay in the queue.
            dispatcher.interrupt();
        }
        executor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
    }

    @Override
    public synchronized void clear() {
        devicesToConfirmLost.clear();
    }

    @Override
    public synchronized void clear(String channel) {
        // The DelayQueue iterator also covers tasks that are not yet ripe, so removal applies
        // whatever their delay.
        Iterator<DeviceLostVerifierTask> iterator = devicesToConfirmLost.iterator();
        while (iterator.hasNext()) {
            if (channel.equals(iterator.next().getChannel())) {
                iterator.remove();
            }
        }
    }

    public synchronized void removeTask(String uuid, String channel) {
        Iterator<DeviceLostVerifierTask> iterator = devicesToConfirmLost.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isSameTask(uuid, channel)) {
                iterator.remove();
            }
        }
    }

    synchronized int getSize() {
        return devicesToConfirmLost.size();
    }

    /**
     * Called only from the synchronized addNextTask, which holds the lock while it scans.
     */
    private boolean hasExistingTask(String uuid, String channel) {
        for (DeviceLostVerifierTask task : devicesToConfirmLost) {
            if (task.isSameTask(uuid, channel)) {
                return true;
            }
        }
        return false;
    }
}
