package com.torsavia.cast.xcast.ad;

import java.util.ArrayList;

import unnamed.Analytics;

/**
 * The banner ad (loaded by PlayAdLoader) and the screens that wait for it.
 */
public class AdManager {
    private static AdManager instance = new AdManager();
    private final ArrayList<AdListener<AdBanner>> listeners = new ArrayList<>();

    public static AdManager getInstance() {
        return instance;
    }

    public void load() {
        PlayAdLoader.getInstance().load();
    }

    public void requestAd() {
        load();
    }

    public Ad getLoadedAd() {
        return PlayAdLoader.getInstance().isAdReady() ? PlayAdLoader.getInstance().getCachedAd() : null;
    }

    public void onAdShown(AdBanner ad) {
        Analytics.logEvent("Ad", "Banner/Show");
    }

    /**
     * The player is closing: its banner goes, the next screen asks for a new one.
     */
    public void release() {
        PlayAdLoader.getInstance().dropAd();
    }

    public void addListener(AdListener<AdBanner> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AdListener<AdBanner> listener) {
        listeners.remove(listener);
    }

    void notifyAdLoaded(AdBanner ad) {
        for (AdListener<AdBanner> listener : new ArrayList<>(listeners)) {
            listener.onAdLoaded(ad);
        }
    }
}
