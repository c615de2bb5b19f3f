package com.amazon.whisperlink.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The factories plug-ins registered, by factory type. */
public class PlugInStore {
    private final Map<Class<?>, List<Object>> factories = new HashMap<Class<?>, List<Object>>();

    /** The factories of the type, or null when there are none. */
    public synchronized <T> List<T> getFactories(Class<T> type) {
        List<Object> list = factories.get(type);
        return list == null ? null : new ArrayList<T>((List<T>) list);
    }

    /** Adds a plug-in's map of factory type to a factory or a list of factories. */
    public synchronized void addFactories(Map factoryMap) {
        if (factoryMap == null) {
            return;
        }
        for (Object e : factoryMap.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            List<Object> list = factories.get(entry.getKey());
            if (list == null) {
                list = new ArrayList<Object>();
                factories.put((Class<?>) entry.getKey(), list);
            }
            if (entry.getValue() instanceof List) {
                list.addAll((List<?>) entry.getValue());
            } else {
                list.add(entry.getValue());
            }
        }
    }
}
