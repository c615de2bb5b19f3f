/*
 * Keeps, for each discovery filter, the device callbacks registered for it and the latest snapshot
 * of matching service endpoints. A filter's callback list is created on its first addFilter and
 * dropped when its last callback is removed, and that removal also drops the filter's snapshot.
 * Changes to the callback map run under a lock on the map itself, while snapshot reads and writes
 * rely only on the concurrent map.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryFilterRegistry {
    private static final String TAG = "DiscoveryFilterRegistry";

    /**
     * Callback lists are copy-on-write, so a caller iterating a list from getCallbacks sees a
     * stable view while callbacks are added or removed.
     */
    private ConcurrentMap<FilterMatcher, List<DeviceCallback>> filterToCallbacksMap;

    private ConcurrentMap<FilterMatcher, List<ServiceEndpointData>> filterToServiceEndpointSnapshot;

    public DiscoveryFilterRegistry() {
        filterToCallbacksMap = new ConcurrentHashMap<>();
        filterToServiceEndpointSnapshot = new ConcurrentHashMap<>();
    }

    /**
     * Returns the live key view, so it reflects later additions and removals.
     */
    Set<FilterMatcher> getFilters() {
        return filterToCallbacksMap.keySet();
    }

    void addFilter(@NotNull FilterMatcher filter, @NotNull DeviceCallback callback) {
        Log.debug(TAG, String.format("addFilter: %s, %s", filter, 
                WhisperLinkUtil.getFormattedDeviceCallback(callback)));
        // The get-then-put and contains-then-add steps must run together; the lock stops two
        // callers from both creating a list for one filter or adding the same callback twice.
        synchronized (filterToCallbacksMap) {
            List<DeviceCallback> callbackList = filterToCallbacksMap.get(filter);

            if (callbackList == null) {
                Log.debug(TAG, String.format("addFilter: creating new list for %s", filter));
                callbackList = new CopyOnWriteArrayList<>();
                filterToCallbacksMap.put(filter, callbackList);
            }

            // A callback that is already registered is ignored, so it appears at most once per
            // filter.
            if (!callbackList.contains(callback)) {
                callbackList.add(callback);
            }
            Log.debug(TAG, String.format("addFilter: %s, adding %s, has %d",
                    filter, WhisperLinkUtil.getFormattedDeviceCallback(callback), callbackList.size()));
        }
    }

    void removeFilter(@NotNull FilterMatcher filter, @NotNull DeviceCallback callback) {
        Log.debug(TAG, String.format("removeFilter: %s, %s", filter, 
                WhisperLinkUtil.getFormattedDeviceCallback(callback)));
        synchronized (filterToCallbacksMap) {
            // if list of callbacks removed - remove snapshot
            if (removeCallback(filter, callback)) {
                // The snapshot is cleared only when no callbacks remain, including when none were
                // registered at all.
                filterToServiceEndpointSnapshot.remove(filter);
            }
        }
    }

    List<DeviceCallback> getCallbacks(@NotNull FilterMatcher filter) {
        List<DeviceCallback> callbackList = filterToCallbacksMap.get(filter);
        // An unknown filter yields an immutable empty list rather than null, so callers must not
        // add to it.
        return (callbackList == null)?
                Collections.<DeviceCallback> emptyList():callbackList;
    }

    List<ServiceEndpointData> getSnapshot(@NotNull FilterMatcher filter) {
        // Returns null when no snapshot was stored or after it was cleared.
        return filterToServiceEndpointSnapshot.get(filter);
    }

    void updateSnapshot(@NotNull FilterMatcher filter,@NotNull  List<ServiceEndpointData> ds) {
        filterToServiceEndpointSnapshot.put(filter, ds);
    }

    void clearSnapshot(@NotNull FilterMatcher filter) {
        filterToServiceEndpointSnapshot.remove(filter);
    }

    /**
     * Remove the callback for the filter in map.
     * @param filter
     * @param callback
     * @return true if no callbacks remain for filter in map; false otherwise.
     */
    private boolean removeCallback(@NotNull FilterMatcher filter, @NotNull DeviceCallback callback) {
        // keeping log of whole method within a synchronized block. 
        // so that filter->callbackList cannot be removed before logging
        
        synchronized(filterToCallbacksMap) {
            List<DeviceCallback> callbackList = filterToCallbacksMap.get(filter);

            // no callbacks registered for this filter
            if (callbackList == null) {
                        // Returning true here makes removeFilter clear any snapshot left for a
                        // filter that has no callbacks.
                        return true;
            }

            callbackList.remove(callback);

            Log.debug(TAG, String.format("removeCallback: %s, removing %s, has %d",
                    filter, WhisperLinkUtil.getFormattedDeviceCallback(callback), callbackList.size()));

            // Dropping the emptied list keeps getFilters from listing filters with no callbacks.
            if (callbackList.isEmpty()) {
                filterToCallbacksMap.remove(filter);
                Log.debug(TAG, String.format("removeCallback, removed entry: %s", filter));
                return true;
            }
            return false;
        }
    }
}
