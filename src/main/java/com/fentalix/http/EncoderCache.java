/*
 * Hands out shared Codec instances: one per URI string, created on first request and never removed
 * from the static map, plus one lazily created default. A single lock guards both, so concurrent
 * callers receive the same instance.
 */
package com.fentalix.http;

import java.util.HashMap;

class EncoderCache {

    private static final HashMap<String, Codec> cache = new HashMap<String, Codec>();
    private static final Object lock = new Object();
    private static Codec defaultInstance = null;

    static Codec getOrCreate(String uri) {
        synchronized (lock) {
            Codec codec = cache.get(uri);
            if (codec == null) {
                codec = new Codec(5, 5);
                cache.put(uri, codec);
            }
            return codec;
        }
    }

    static Codec getDefault() {
        synchronized (lock) {
            if (defaultInstance == null) {
                defaultInstance = new Codec(1, 1);
            }
            return defaultInstance;
        }
    }
}
