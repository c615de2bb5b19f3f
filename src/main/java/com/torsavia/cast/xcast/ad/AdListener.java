/*
 * Callback for when an ad of type T has loaded.
 */
package com.torsavia.cast.xcast.ad;

public interface AdListener<T> {
    void onAdLoaded(T ad);
}
