/*
 * Process-wide singleton that periodically asks each tracked connection to check itself and close
 * if idle. start creates a single-thread scheduler that sweeps every second after a one-second
 * delay. shutDown stops the scheduler and forgets every tracked connection, and a later start
 * creates a fresh one. The tracked set is concurrent, so startTracking and stopTracking may run
 * while a sweep iterates over it.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.thrift.ConnectionV2;
import com.amazon.whisperlink.util.ConnectionOptions;
import com.amazon.whisperlink.util.ThreadUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Closes WhisperPlay connections (ConnectionV2) that have been idle longer than their options'
 * idle timeout; connections without one are not tracked.
 */
public class ConnectionManager {
    static final long CHECK_INTERVAL_MS = 1000;
    private static final ConnectionManager INSTANCE = new ConnectionManager();
    private final Set<ConnectionV2<?>> tracked = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService timer;

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        // Repeated start calls keep the existing scheduler, so only one sweep is ever scheduled.
        if (timer == null) {
            timer = ThreadUtils.newScheduledThreadPool("ConnectionManager", 1);
            timer.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionV2<?> connection : tracked) {
                        connection.checkAndAutoClose();
                    }
                }
            }, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void shutDown() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        tracked.clear();
    }

    /** The idle period starts now. */
    public void startTracking(ConnectionV2<?> connection, ConnectionOptions options) {
        // Null options, or an idle timeout of 0 or less, leave the connection untracked, so the
        // sweep never checks it.
        if (options != null && options.getIdleTimeout() > 0) {
            connection.setInUse(true);
            connection.setInUse(false);
            tracked.add(connection);
        }
    }

    public void stopTracking(ConnectionV2<?> connection) {
        tracked.remove(connection);
    }
}
