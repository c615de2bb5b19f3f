/*
 * Keeps at most one ad of type T cached and reloads it when it is closed or fails to load in time.
 * load first asks the subclass to request an ad through requestAd. Only when the static
 * DummyActivity.instance exists does it also initialize the SDK with that activity, drop an
 * expired cached ad, and create and start a new one under a 120-second retry timer. The loader is
 * its own AdListener, so the ad's callbacks decide when the cache is cleared or the timer
 * cancelled. Callbacks for any ad other than the current cachedAd are ignored.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torsavia.cast.xcast.MyApplication;

import unnamed.Analytics;

public abstract class AdLoader<T extends Ad> implements AdListener<T> {
    protected T cachedAd;
    private int retryCount = 0;
    // Runs when the load timeout expires; reloads an ad that is not loaded yet, at most three times.
    private Runnable loadRetry = new Runnable() {
        @Override
        public void run() {
            // The timer acts only on an ad that is still loading; a loaded ad or an empty cache
            // ends its work.
            if (cachedAd != null && !cachedAd.isLoaded()) {
                // retryCount is reset by onAdLoaded for the cached ad, or when giving up.
                if (retryCount >= 3) {
                    // give up
                    T failed = cachedAd;
                    cachedAd = null;
                    retryCount = 0;
                    failed.destroy();
                    return;
                }
                // Example: three timeouts in a row raise retryCount to 3, so the fourth timeout
                // destroys the ad without another load.
                retryCount++;

                T ad = cachedAd;
                cachedAd = null;
                ad.destroy();
                load();
            }
        }
    };

    public void load() {
        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("adRemoved", false)) {
            return;
        }
        // Without the activity, the request is made in quiet mode and no ad object is built; only
        // calls after the first such one are logged as issues.
        if (DummyActivity.instance == null) {
            if (!firstLoad) {
                Analytics.logIssue("NoDummy", this instanceof HomeAdLoader ? "Home" : "Play", false);
            }
            firstLoad = false;

            requestAd(true);
            return;
        }

        requestAd(false);

        AdSdkInitializer.init(DummyActivity.instance);
        releaseCachedAd();
        // A new ad is built only when none is cached, so repeated calls keep an ad that is loading
        // or loaded. The pending timer is cancelled before rescheduling so only one timeout is
        // ever queued.
        if (cachedAd == null) {
            MyApplication.getInstance().cancelCallback(loadRetry);
            MyApplication.getInstance().runDelayed(loadRetry, 120000);

            cachedAd = createAd(DummyActivity.instance, this);
            cachedAd.load();
        }
    }

    public T getCachedAd() {
        if (DummyActivity.instance == null) {
            return null;
        }
        AdSdkInitializer.init(DummyActivity.instance);
        releaseCachedAd();
        return cachedAd;
    }

    public boolean isAdReady() {
        T ad = getCachedAd();
        return ad != null && ad.isLoaded();
    }

    /**
     * The field is nulled before destroy, so any later callback for this ad fails the ad ==
     * cachedAd checks.
     */
    private void releaseCachedAd() {
        if (cachedAd != null && cachedAd.isExpired()) {
            T ad = cachedAd;
            cachedAd = null;
            ad.destroy();
        }
    }

    public void onAdClosed(T ad) {
        if (ad == cachedAd) {
            cachedAd = null;

            load();
        }
    }

    public void onAdExpired(T ad) {
        if (ad == cachedAd) {
            cachedAd = null;
        }
    }

    @Override
    public void onAdLoaded(T ad) {
        if (ad == cachedAd) {
            retryCount = 0;
            MyApplication.getInstance().cancelCallback(loadRetry);
        }
    }

    protected abstract T createAd(Context context, AdListener<T> listener);

    protected abstract void requestAd(boolean quite);

    private boolean firstLoad = true;
}
