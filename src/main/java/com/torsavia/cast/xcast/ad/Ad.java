/*
 * One ad's life is kept in flags: load() is ignored while loading, once loaded, or after destroy,
 * and sets loading until the SDK answers. A success stores the view and load time and tells the
 * listener; a failure only clears loading, so load() may be called again. destroy() is final: a
 * result arriving after it is dropped.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AdSdk;

/**
 * One ad from the ad network: load() asks for it, the listener hears when it is there, and after
 * an hour it counts as expired. destroy() drops its view.
 */
public abstract class Ad {
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long EXPIRE_MILLIS = 60 * 60 * 1000;

    protected final Context context;
    private final AdListener listener;
    private View adView;
    private boolean loading;
    private boolean destroyed;
    private long loadedTime;

    protected Ad(Context context, AdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void load() {
        if (loading || isLoaded() || destroyed) {
            return;
        }
        loading = true;
        AdSdk.requestAd(context, new AdSdk.AdCallback() {
            @Override
            public void onAdLoaded(View view) {
                loading = false;
                if (!destroyed) {
                    adView = view;
                    loadedTime = System.currentTimeMillis();
                    if (listener != null) {
                        listener.onAdLoaded(Ad.this);
                    }
                }
            }

            @Override
            public void onAdFailed(String reason) {
                loading = false;
            }
        });
    }

    public boolean isLoaded() {
        return adView != null;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isExpired() {
        // Strictly more than an hour after loading; an ad that is not loaded never counts as
        // expired.
        return isLoaded() && System.currentTimeMillis() - loadedTime > EXPIRE_MILLIS;
    }

    public View getAdView() {
        return adView;
    }

    protected AdListener getListener() {
        return listener;
    }

    public void destroy() {
        destroyed = true;
        // Detaches the view from whatever ViewGroup holds it, so no screen keeps showing the ad
        // after destroy.
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView = null;
    }
}
