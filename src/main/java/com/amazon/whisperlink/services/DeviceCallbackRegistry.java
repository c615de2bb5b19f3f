/*
 * Keeps a set of registered DeviceCallbacks for each callback service class, all behind the
 * object's monitor. The constructor creates empty sets for the given classes, and adding creates a
 * set on demand. Reads return copies, so callers can iterate without holding the lock. Removal by
 * app scans every set for callbacks whose service id contains a given string.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** The registered callbacks of each callback service (e.g. RegistrarCb.class). */
public class DeviceCallbackRegistry {
    private final Map<Class<?>, Set<DeviceCallback>> callbacks = new HashMap<Class<?>, Set<DeviceCallback>>();

    /**
     * A null array leaves the map empty; a class listed twice still ends up with a single empty
     * set.
     */
    public DeviceCallbackRegistry(Class<?>[] subscriptionServices) {
        if (subscriptionServices != null) {
            for (Class<?> service : subscriptionServices) {
                callbacks.put(service, new HashSet<DeviceCallback>());
            }
        }
    }

    /** A copy; empty for an unknown service. */
    public synchronized Set<DeviceCallback> getDeviceCallbacks(Class<?> subscriptionService) {
        Set<DeviceCallback> set = callbacks.get(subscriptionService);
        return set == null ? new HashSet<DeviceCallback>() : new HashSet<DeviceCallback>(set);
    }

    public synchronized <N> void addDeviceCallback(Class<N> subscriptionService, DeviceCallback callback) {
        Set<DeviceCallback> set = callbacks.get(subscriptionService);
        if (set == null) {
            set = new HashSet<DeviceCallback>();
            callbacks.put(subscriptionService, set);
        }
        // Adding an equal callback again changes nothing, as decided by DeviceCallback's equals
        // and hashCode.
        set.add(callback);
    }

    /** Removes the callbacks whose service id contains callbackId. */
    public synchronized void removeDeviceCallbacksByApp(String callbackId) {
        for (Set<DeviceCallback> set : callbacks.values()) {
            for (Iterator<DeviceCallback> it = set.iterator(); it.hasNext();) {
                DeviceCallback cb = it.next();
                // This is a substring match: for example "app" also removes a callback whose sid
                // is "myapp.cb". Callbacks with no service or no sid are kept, and emptied sets
                // stay in the map.
                if (cb.getCallbackService() != null && cb.getCallbackService().getSid() != null
                        && cb.getCallbackService().getSid().contains(callbackId)) {
                    it.remove();
                }
            }
        }
    }
}
