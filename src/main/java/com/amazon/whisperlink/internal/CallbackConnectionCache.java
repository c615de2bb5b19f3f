package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.DeviceCallbackRegistry;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.ClientFactory;
import unnamed.Message;
import unnamed.TransportException;

/**
 * CallbackConnectionCache represents a cache for {@link DeviceCallback}s.  The cache allows clients
 * to register callbacks for a subscription service, and also invokes those callbacks via
 * {@link Connection.ConnectCompleteHandler}s in the background.
 *
 */
public class CallbackConnectionCache {
    private static final String TAG = "CallbackConnectionCache";
    /**
     * Used by connectIfNeeded, which runs on the callback's executor, so a slow callback host
     * delays only that callback's queue.
     */
    private static final int CALLBACK_CONNECT_TIMEOUT_MILLIS = 500;

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Maps callback ID to data about that callback. This map is guarded by {@link #rwLock#readLock()}
     * for read access, and guarded by {@link #rwLock#writeLock()} for write access.
     */
    @Concurrency.GuardedBy("rwLock")
    private final HashMap<String, Data> callbackIdsToData = new HashMap<String, Data>();
    /**
     * Registry that contains the callback for each subscription service. This object is accessed
     * while holding the objects guard locks.
     */
    @Concurrency.GuardedBy("rwLock")
    private final DeviceCallbackRegistry deviceCallbackRegistry;

    /**
     * Initialize the cache with the given list of known subscription services.
     */
    CallbackConnectionCache(@Nullable Class<?>[] subscriptionServices) {
        deviceCallbackRegistry = new DeviceCallbackRegistry(subscriptionServices);
    }

    /**
     * Returns the String to consider a callback during cache operations.
     */
    private static String callbackToKey(DeviceCallback deviceCallback) {
        // The callback service SID is the key. Every map lookup in this class throws
        // IllegalArgumentException for a null callback, a missing callback service or an empty
        // SID.
        if (deviceCallback == null
                || deviceCallback.getCallbackService() == null
                || StringUtil.isEmpty(deviceCallback.getCallbackService().getSid())) {
            throw new IllegalArgumentException("Invalid DeviceCallback -- must contain a callback "
                    + "service with a valid service ID");
        }
        return deviceCallback.getCallbackService().getSid();
    }

    /**
     * Returns whether or not there is any cached data for the given callback.
     */
    private boolean hasDataForCallback(DeviceCallback deviceCallback) {
        return getDataForCallback(deviceCallback) != null;
    }

    /**
     * Returns the data in the cache for a particular {@code deviceCallback} object, or {@code null}
     * if no data exists.
     */
    @Nullable
    private Data getDataForCallback(DeviceCallback deviceCallback) {
        rwLock.readLock().lock();
        try {
            return callbackIdsToData.get(callbackToKey(deviceCallback));
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Returns the set of registered device callbacks for a specific subscription service.
     *
     * @param subscriptionService Subscription service whose callbacks are requested.
     */
    public Set<DeviceCallback> getDeviceCallbacks(@NotNull Class<?> subscriptionService) {
        rwLock.readLock().lock();
        try {
            return deviceCallbackRegistry.getDeviceCallbacks(subscriptionService);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Returns {@code true} if the current device and the given callback are eligible as a host and
     * callback respectively.
     */
    public boolean shouldCacheCallback(DeviceCallback deviceCallback) {
        // Only callbacks hosted on the local device are cached. addCallbackConnection rejects
        // others, and removeCallbackConnection ignores them.
        return (deviceCallback != null
                && deviceCallback.getDevice() != null
                && deviceCallback.getCallbackService() != null
                && !StringUtil.isEmpty(deviceCallback.getCallbackService().getSid())
                && WhisperLinkUtil.isLocalDevice(deviceCallback.getDevice()));
    }

    /**
     * Adds the callback for a particular subscription service.  Additionally, the client factory
     * will be provided to the cache for future use.
     *
     * @param deviceCallback        Callback to add.
     * @param currentClientFactory  Client factory to submit to the connection object of the
     *                              callback.
     * @param subscriptionService   Subscription service that the callback is associated with.
     * @param <N>                   Class of the client in the {@link ClientFactory} whose connect
     *                              complete handler will be registered for the given callback.
     * @param <T>                   Class of the transport client in the {@link ClientFactory} used
     *                              for the callback transport.
     */
    public <N, T extends Message>
    void addCallbackConnection(DeviceCallback deviceCallback,
                               ClientFactory<T> currentClientFactory,
                               Class<N> subscriptionService) {
        if (!shouldCacheCallback(deviceCallback)) {
            throw new IllegalArgumentException("Invalid DeviceCallback -- callback must be hosted "
                    + "on local device");
        }

        // This check and the insert take the lock separately, so another thread can add the same
        // key in between. addCallbackDataIfAbsent checks again under the write lock.
        if (!hasDataForCallback(deviceCallback)) {
            addCallbackDataIfAbsent(deviceCallback.deepCopy(), currentClientFactory, subscriptionService);
        }
    }

    /**
     * Adds the mapping between the callback ID and the callback data if there is no previously
     * cached data for this callback.
     *
     * @param deviceCallback        Callback to add.
     * @param currentClientFactory  Client factory to submit to the connection object of the
     *                              callback.
     * @param subscriptionService   Subscription service that the callback is associated with.
     * @param <N>                   Class of the client in the {@link ClientFactory} whose connect
     *                              complete handler will be registered for the given callback.
     * @param <T>                   Class of the transport client in the {@link ClientFactory} used
     *                              for the callback transport.
     */
    private <N, T extends Message>
    void addCallbackDataIfAbsent(DeviceCallback deviceCallback,
                                 ClientFactory<T> currentClientFactory,
                                 Class<N> subscriptionService) {
        rwLock.writeLock().lock();
        try {
            // A second add for the same key is logged and dropped. The first Data, with its
            // connection and executor, stays in place.
            if (callbackIdsToData.containsKey(callbackToKey(deviceCallback))) {
                Log.warning(TAG, "Redundant call for addCallbackConnection for callback: " +
                        WhisperLinkUtil.getFormattedDeviceCallback(deviceCallback));
            } else {
                // The map entry and the registry entry are written under the same write lock, so
                // readers never see one without the other.
                callbackIdsToData.put(
                        callbackToKey(deviceCallback),
                        new Data<N, T>(deviceCallback, currentClientFactory));
                deviceCallbackRegistry.addDeviceCallback(subscriptionService, deviceCallback);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Removes the given callback's data from the cache.  {@link #callbackIdsToData} is modified
     * directly, while {@link #deviceCallbackRegistry} is modified via a cascading removal by
     * {@link #removeCallbackDataIfPresent(String)}.
     *
     * @param deviceCallback Callback to remove from the cache.
     */
    public void removeCallbackConnection(DeviceCallback deviceCallback) {
        if (shouldCacheCallback(deviceCallback)) {
            removeCallbackConnection(callbackToKey(deviceCallback));
        }
    }

    /**
     * Removes the callback data pointed to by the given {@code callbackId} from the cache.
     *
     * @param callbackId ID of the callback to remove.
     */
    @SuppressWarnings("ConstantConditions")
    private void removeCallbackConnection(String callbackId) {
        // removeDeviceCallbacksByApp and clear call this while already holding the write lock.
        // ReentrantReadWriteLock lets the holder take it again.
        Data data = removeCallbackDataIfPresent(callbackId);

        // Set this entry as disabled, close the associated connection, and shut down the executor
        // that will be used to communicate with the callback.  The entry needs to be set as
        // disabled since other threads could be holding a reference to this object.  If a thread
        // does hold a reference to this object, setting allowConnect to false will stop anything
        // from being invoked from the connection and during cleanup.
        if (data != null) {
            // Disabled before closing, so a runnable already queued on the executor finds
            // allowConnect false and does not reconnect the closed connection.
            data.setConnectNotAllowed();
            data.connection.close();
            // shutdown() does not wait, so this is also safe when called from the executor's own
            // thread through handleCallbackInvocationError. Queued tasks still run but return
            // early. Later execute calls throw RejectedExecutionException.
            data.executor.shutdown();
        }
    }

    /**
     * Removes the callback data associated with the given callback ID.
     *
     * @param callbackId ID of the callback associated with the data entry intended for removal.
     * @param <N>        Class of the client in the {@link ClientFactory} whose connect complete
     *                   handler will be registered for the given callback.
     * @param <T>        Class of the transport client in the {@link ClientFactory} used for the
     *                   callback transport.
     * @return Removed data mapped to {@link #callbackIdsToData}, or {@code null} if there wasn't
     * any data cached.
     */
    @Nullable
    private <N, T extends Message> Data<N, T> removeCallbackDataIfPresent(String callbackId) {
        Data<N, T> data;
        rwLock.writeLock().lock();
        try {
            data = callbackIdsToData.remove(callbackId);

            String message = data == null
                    ? "No callback entry found for: "
                    : "Removing callback connection for: ";
            Log.info(TAG, message + callbackId);

            // Runs even when no data was found, so registry entries for this ID are cleared either
            // way.
            deviceCallbackRegistry.removeDeviceCallbacksByApp(callbackId);
        } finally {
            rwLock.writeLock().unlock();
        }

        return data;
    }

    /**
     * Removes any callback entries whose callback ID contains the given
     * {@code callbackDeviceUUID}.
     *
     * @param callbackDeviceUUID Identifier for which callbacks should be removed.
     */
    public void removeDeviceCallbacksByApp(String callbackDeviceUUID) {
        Log.debug(TAG, "removing device callbacks for: " + callbackDeviceUUID);

        // Check that the callback device UUID is valid before removing.
        if (StringUtil.isEmpty(callbackDeviceUUID)) {
            return ;
        }

        // Holding the write lock across the whole sweep keeps adds from slipping in between the
        // key copy and the removals.
        rwLock.writeLock().lock();
        try {
            // Make a copy of the keys so that the set can be modified during iteration if needed.
            Collection<String> copyCallbackIds = new ArrayList<String>(callbackIdsToData.keySet());

            for (String callbackId : copyCallbackIds) {
                // Substring match, not equality. The UUID "u1" removes both the key "u1" and the
                // key "xu1y".
                if (callbackId.contains(callbackDeviceUUID)) {
                    removeCallbackConnection(callbackId);
                }
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Clears this cache entirely by clearing out the registered device callback lists, and by
     * removing all data entries.
     */
    public void clear() {
        rwLock.writeLock().lock();
        try {
            // Removing entries while iterating keySet directly would throw
            // ConcurrentModificationException, so a copy of the keys is iterated.
            Collection<String> copyCallbackIds = new ArrayList<String>(callbackIdsToData.keySet());

            for (String callbackId : copyCallbackIds) {
                removeCallbackConnection(callbackId);
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Invokes a cached {@link DeviceCallback}.  The given {@code connectCompleteHandler} is invoked
     * against the given callback's connection.
     *
     * @param callback               Callback to be invoked.
     * @param connectCompleteHandler Callback connect handler.
     */
    public <N, T extends Message>
    void invokeCachedCallbackForDevice(@NotNull DeviceCallback callback,
                                       @NotNull Connection.ConnectCompleteHandler<N> connectCompleteHandler) {
        // The data can be removed right after this read lock is released. The allowConnect flag
        // and the executor shutdown handle that window.
        Data<N, T> cachedConnectionData = getDataForCallback(callback);

        if (cachedConnectionData != null) {
            try {
                cachedConnectionData.executor.execute(
                        new CachedCallbackRunnable<N, T>(
                                callback,
                                connectCompleteHandler,
                                cachedConnectionData));
            } catch (RejectedExecutionException e) {
                // Thrown when the entry was removed and its executor shut down after the lookup
                // above.
                Log.info(TAG, "couldn't invoke callback on executor. reason: " + e.getMessage());
            }
        } else {
            Log.info(TAG, "No callback data found when trying to invoke callback: " +
                    WhisperLinkUtil.getFormattedDeviceCallback(callback));
        }
    }

    /**
     * Inner class that represents a cached callback, the handler to be invoked against the cached
     * callback's connection, and a reference to data regarding a cached connection.
     *
     */
    private class CachedCallbackRunnable<N, T extends Message> implements Runnable {
        private final DeviceCallback callback;
        private final Connection.ConnectCompleteHandler<N> handler;
        private final Data<N, T> cachedConnectionData;

        public CachedCallbackRunnable(@NotNull DeviceCallback callback,
                                      @NotNull Connection.ConnectCompleteHandler<N> handler,
                                      @NotNull Data<N, T> cachedConnectionData) {
            this.callback = callback;
            this.handler = handler;
            this.cachedConnectionData = cachedConnectionData;
        }

        @Override
        public void run() {
            N client = getClientIfCallbackIsValid();

            // Perform the callback if the connection attempt was successful.
            if (client != null) {
                invokeCallbackOnClient(client);
            }
        }

        /**
         * Connects to the callback connection and returns the client, or {@code null} if
         * we should not continue.
         */
        @Nullable
        private N getClientIfCallbackIsValid() {
            // Locks the Data so that checking allowConnect and starting the connect cannot
            // interleave with setConnectNotAllowed. Once that setter returns, no new connect
            // begins.
            synchronized (cachedConnectionData) {
                if (cachedConnectionData.isConnectionAllowed()) {
                    return connectIfNeeded(cachedConnectionData.connection);
                }
                else {
                    return null;
                }
            }
        }

        /**
         * Attempts to connect to the given {@code connection} synchronously with the
         * {@link #CALLBACK_CONNECT_TIMEOUT_MILLIS}.
         *
         * @param connection Connection on which to call connect.
         * @return Client expected to be used in order to interact with the callback this
         * connection represents, or {@code null} if there was a connection error.
         */
        @Nullable
        private N connectIfNeeded(@NotNull Connection<N, T> connection) {
            // Serialises connect and close calls on the shared per-callback connection.
            synchronized (connection) {
                N client = null;
                try {
                    client = connection.connect(CALLBACK_CONNECT_TIMEOUT_MILLIS);
                } catch (Exception e) {
                    logErrorForCallbackException(e, callback);
                    // On any failure the connection is closed and null is returned, so run() skips
                    // the handler.
                    connection.close();
                }

                return client;
            }
        }

        /**
         * Invokes the callback against the given {@code client}.
         *
         * @param client Client to use in order to invoke the callback.
         */
        private void invokeCallbackOnClient(@NotNull N client) {
            try {
                // Handlers that share a client object run one at a time.
                synchronized (client) {
                    handler.connectSuccess(client);
                }
            } catch (Exception e) {
                logErrorForCallbackException(e, callback);
                handleCallbackInvocationError(e);
            }
        }

        /**
         * Removes the callback when the invocation fails with a {@link WPTException} of type 1006.
         *
         * @param e The exception to be handled.
         */
        private void handleCallbackInvocationError(Exception e) {
            // Only WPTException type 1006 drops the callback. Every other failure is logged, and
            // the callback stays cached for the next invocation.
            if (e instanceof WPTException &&
                    ((WPTException) e).getType() == 1006) {
                // Remove the dead callback.
                removeCallbackConnection(callback);
            }
        }

        /**
         * Logs exception messages based on the type of connection exception that was thrown.
         *
         * @param e        Exception to log.
         * @param callback Callback at which the exception was thrown.
         */
        private void logErrorForCallbackException(Exception e, DeviceCallback callback) {
            if (e instanceof WPTException) {
                Log.error(
                        TAG, "Exception, when attempting to connect to callback:" +
                                WhisperLinkUtil.getFormattedDeviceCallback(callback) + ", reason=" +
                                ((WPTException) e).getType() + ", message=" + e.getMessage());
            } else if (e instanceof TransportException) {
                Log.error(
                        TAG, "Exception, when attempting to connect to callback:" +
                                WhisperLinkUtil.getFormattedDeviceCallback(callback) + ", reason=" +
                                ((TransportException) e).getType() + ", message=" + e.getMessage());
            } else {
                Log.error(TAG, "Failed to connect to callback: " +
                                WhisperLinkUtil.getFormattedDeviceCallback(callback),
                        e);
            }
        }
    }

    /**
     * inner container class that holds information about a callback connection
     *
     */
    private class Data<N, T extends Message> {
        /**
         * Each callback gets its own connection and a single-thread executor, so invocations for
         * one callback run in submit order, while different callbacks run in parallel.
         */
        public final Connection<N, T> connection;
        public final ExecutorService executor;
        /**
         * Initialized as true in the constructor, and set to false once the entry is removed from
         * the cache.
         */
        @Concurrency.GuardedBy("this")
        private boolean allowConnect;

        public Data(DeviceCallback deviceCallback, ClientFactory<T> clientFactory) {
            this.connection = new Connection<N, T>(deviceCallback, clientFactory);
            this.executor = ThreadUtils.newSingleThreadExecutor("CallbackConnectionCache_Data");
            // Starts enabled. setConnectNotAllowed is one-way, and nothing in this class sets the
            // flag back to true.
            this.allowConnect = true;
        }

        public boolean isConnectionAllowed() {
            synchronized (this) {
                return allowConnect;
            }
        }

        public void setConnectNotAllowed() {
            synchronized (this) {
                allowConnect = false;
            }
        }
    }
}
