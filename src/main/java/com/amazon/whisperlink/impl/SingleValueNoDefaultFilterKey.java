package com.amazon.whisperlink.impl;

import com.amazon.whisperplay.discovery.FilterKey;

import java.util.Iterator;

public class SingleValueNoDefaultFilterKey<T> implements FilterKey<T> {
    private final String key;

    /**
     * FilterKey for which a single value (of type T) must be present in the criteria specified in the Filter
     *
     * @param key criteria key
     *
     */
    public SingleValueNoDefaultFilterKey(String key) {
        this.key = key;
    }

    @Override
    public String getName() {
        return key;
    }

    @Override
    public Iterable<T> validateAndHandleDefaults(Iterable<T> values) {
        if (values == null) {
            throw new IllegalArgumentException(key + " can not be null");
        }

        Iterator<T> iter = values.iterator();
        if (!iter.hasNext()) {
            // no values were specified
            throw new IllegalArgumentException(key + " can not be empty");
        }
        // ensure there is only one value specified
        iter.next();
        if (iter.hasNext()) {
            throw new IllegalArgumentException(key + " can only take a single value");
        }

        return values;
    }

    @Override
    public String valueToString(Iterable<T> values) {
        return values.iterator().next().toString();
    }

}
