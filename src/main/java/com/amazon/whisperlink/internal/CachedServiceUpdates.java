package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a collection of added and removed services that can be broadcast to interested
 * listeners.
 */
public class CachedServiceUpdates {
    /**
     * Cached service updates that have not yet been consumed.  Guarded by this object's monitor.
     */
    private ServiceUpdate cache;

    /**
     * Whether the next added or removed service should trigger a broadcast.  Set once the cache
     * has been consumed.  Guarded by this object's monitor.
     */
    private boolean needsBroadcast;

    /**
     * Constructor for a service that keeps track of service updates that are outstanding.
     */
    public CachedServiceUpdates() {
        // Starts with an empty cache and no broadcast pending, so no add or remove reports a
        // broadcast until getCachedServices has been called once.
        clear();
    }

    /**
     * Adds an added service.
     *
     * @param description Service to add.
     * @return {@code true} if a broadcast is needed.
     */
    public synchronized boolean addAddedService(Description description) {
        List<Description> descriptionList = new ArrayList<Description>();
        descriptionList.add(description);
        return addAddedServices(descriptionList);
    }

    /**
     * Adds a list of added services.
     *
     * @param descriptions List of services to add.
     * @return {@code true} if a broadcast is needed.
     */
    public synchronized boolean addAddedServices(List<Description> descriptions) {
        boolean shouldBroadcast = false;

        for (Description description : descriptions) {
            // An add cancels a pending removal of the same SID instead of recording both. For
            // example, removing "a" and then adding "a" leaves "a" in neither list.
            if (cache.removedSids.contains(description.sid)) {
                cache.removedSids.remove(description.sid);
            } else {
                cache.addedServices.add(description);
            }
        }

        // Only the first update after a getCachedServices call returns true. Later updates return
        // false until the cache is consumed again, so each consumed cache triggers at most one
        // broadcast.
        if (needsBroadcast) {
            shouldBroadcast = true;
            needsBroadcast = false;
        }

        return shouldBroadcast;
    }

    /**
     * Adds the list of removed service SIDs.
     *
     * @param sids List of removed service SIDs.
     * @return {@code true} if a broadcast is needed.
     */
    public synchronized boolean addRemovedServices(List<String> sids) {
        boolean shouldBroadcast = false;

        // Remove the sids from addedServices
        for (Iterator<Description> iterator = cache.addedServices.iterator(); iterator.hasNext(); ) {
            Description description = iterator.next();
            if (sids.contains(description.sid)) {
                iterator.remove();
                // The caller's list is changed here. SIDs that cancelled a pending add are taken
                // out, so they are not also recorded as removed.
                sids.remove(description.sid);
            }
        }

        cache.removedSids.addAll(sids);

        if (needsBroadcast) {
            shouldBroadcast = true;
            needsBroadcast = false;
        }

        return shouldBroadcast;
    }

    /**
     * Returns the current service cache.  The cached data is deleted as a result of this call.
     *
     * @return Current snapshot of the cache.
     */
    public synchronized ServiceUpdate getCachedServices() {
        // Swaps in a fresh ServiceUpdate under the monitor, so updates made after this call never
        // land in the snapshot being returned.
        ServiceUpdate oldCache = cache;
        cache = new ServiceUpdate();
        needsBroadcast = true;
        return oldCache;
    }

    public synchronized void clear() {
        cache = new ServiceUpdate();
        needsBroadcast = false;
    }
}
