package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings by namespace and key, with listeners told of each value set. Values come from the
 * platform's local presets (there is no remote settings source here).
 */
public class RemoteSettingsMonitor {
    public enum Namespace {
        AppLocal, DeviceGlobal, Default
    }

    public interface Listener {
        void onValueRetrieved(Namespace namespace, String key, String value);
    }

    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, List<Listener>> listeners = new HashMap<String, List<Listener>>();

    private static String id(Namespace namespace, String key) {
        return namespace.name() + "/" + key;
    }

    /** The value, or dflt when unset; a listener given is told of later changes. */
    public synchronized String getValue(Namespace namespace, String key, String dflt,
            Listener listener) {
        if (listener != null) {
            addListener(namespace, key, listener);
        }
        String value = values.get(id(namespace, key));
        return value != null ? value : dflt;
    }

    /** Hands the value (or dflt) to the listener; with keepListening it also gets later changes. */
    public void requestValue(Namespace namespace, String key, String dflt, Listener listener,
            boolean keepListening) {
        String value = getValue(namespace, key, dflt, keepListening ? listener : null);
        listener.onValueRetrieved(namespace, key, value);
    }

    public synchronized void deregisterListener(Namespace namespace, String key, Listener listener) {
        List<Listener> list = listeners.get(id(namespace, key));
        if (list != null) {
            list.remove(listener);
        }
    }

    /** The value this platform uses when nothing is set; none here. */
    public String getPlatformSpecificDefault(Namespace namespace, String key) {
        return null;
    }

    /** A comma-separated list of service ids; empty for null or blank. */
    public Set<String> parseConnectionPolicyOnePerRemoteDevice(String value) {
        Set<String> sids = new HashSet<String>();
        if (!StringUtil.isEmpty(value)) {
            for (String sid : value.split(",")) {
                if (sid.trim().length() > 0) {
                    sids.add(sid.trim());
                }
            }
        }
        return sids;
    }

    public void presetLocalValues(Namespace namespace, Map<String, String> presets) {
        for (Map.Entry<String, String> e : presets.entrySet()) {
            List<Listener> toTell;
            synchronized (this) {
                values.put(id(namespace, e.getKey()), e.getValue());
                List<Listener> list = listeners.get(id(namespace, e.getKey()));
                toTell = list == null ? null : new ArrayList<Listener>(list);
            }
            if (toTell != null) {
                for (Listener l : toTell) {
                    l.onValueRetrieved(namespace, e.getKey(), e.getValue());
                }
            }
        }
    }

    private void addListener(Namespace namespace, String key, Listener listener) {
        List<Listener> list = listeners.get(id(namespace, key));
        if (list == null) {
            list = new ArrayList<Listener>();
            listeners.put(id(namespace, key), list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }
}
