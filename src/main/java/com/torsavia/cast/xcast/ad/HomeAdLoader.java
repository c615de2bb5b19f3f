/*
 * Adds icon listeners to AdLoader: after the base class handles a loaded FunnyAd, each registered
 * listener gets that ad's icon if it is the loader's cachedAd. getFunnyAd and getIconBitmap return
 * null until isAdReady is true. requestAd, like the other loaders, only records quite in a
 * DummyActivity field.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * The home screen's ad: FunnyAdActivity shows it and the entry icon is drawn from it.
 */
public class HomeAdLoader extends AdLoader<FunnyAd> {
    private static HomeAdLoader instance = new HomeAdLoader();
    private final ArrayList<IconListener> iconListeners = new ArrayList<>();

    public interface IconListener {
        void onIconLoaded(Bitmap bitmap);
    }

    public static HomeAdLoader getInstance() {
        return instance;
    }

    public FunnyAd getFunnyAd() {
        return isAdReady() ? getCachedAd() : null;
    }

    public Bitmap getIconBitmap() {
        FunnyAd ad = getFunnyAd();
        return ad == null ? null : ad.getIcon();
    }

    public void addIconListener(IconListener listener) {
        if (!iconListeners.contains(listener)) {
            iconListeners.add(listener);
        }
    }

    public void removeIconListener(IconListener listener) {
        iconListeners.remove(listener);
    }

    @Override
    public void onAdLoaded(FunnyAd ad) {
        super.onAdLoaded(ad);
        // A loaded ad that is not the cachedAd raises no icon event.
        if (ad == cachedAd) {
            // Iterates a copy so a listener may add or remove itself while being called.
            for (IconListener listener : new ArrayList<>(iconListeners)) {
                // getIcon draws a new bitmap on each call, so every listener gets its own.
                listener.onIconLoaded(ad.getIcon());
            }
        }
    }

    @Override
    protected FunnyAd createAd(Context context, AdListener<FunnyAd> listener) {
        return new FunnyAd(context, listener);
    }

    /**
     * Without a DummyActivity the load waits (quite) until one starts.
     */
    @Override
    protected void requestAd(boolean quite) {
        DummyActivity.homeAdPending = quite;
    }
}
