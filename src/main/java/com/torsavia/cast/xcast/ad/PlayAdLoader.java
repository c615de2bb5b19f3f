/*
 * Supplies AdBanner instances to AdLoader and passes each loaded banner that is the cachedAd on to
 * AdManager's listeners. dropAd destroys the cached banner and leaves none; requestAd only stores
 * quite in DummyActivity.playAdPending.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;

/**
 * The banner AdManager hands to the device list and the player.
 */
public class PlayAdLoader extends AdLoader<AdBanner> {
    private static PlayAdLoader instance = new PlayAdLoader();

    public static PlayAdLoader getInstance() {
        return instance;
    }

    @Override
    public void onAdLoaded(AdBanner ad) {
        super.onAdLoaded(ad);
        if (ad == cachedAd) {
            AdManager.getInstance().notifyAdLoaded(ad);
        }
    }

    void dropAd() {
        if (cachedAd != null) {
            cachedAd.destroy();
            cachedAd = null;
        }
    }

    @Override
    protected AdBanner createAd(Context context, AdListener<AdBanner> listener) {
        return new AdBanner(context, listener);
    }

    @Override
    protected void requestAd(boolean quite) {
        DummyActivity.playAdPending = quite;
    }
}
