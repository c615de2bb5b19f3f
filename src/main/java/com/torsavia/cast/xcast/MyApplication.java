/*
 * Keeps the single application instance and, at launch, sets up device discovery, media folders,
 * analytics and the promote SDK. It offers a main-thread handler and a one-thread background
 * executor for scheduling work. It also derives a locale from a stored int and forces it onto the
 * base context and onto every getResources result.
 */
package com.torsavia.cast.xcast;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;

import com.cc.promote.PromoteSdk;
import com.connectsdk.discovery.DiscoveryManager;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.Analytics;
import unnamed.AnalyticsConfig;
import unnamed.CursorUtils;
import unnamed.MediaPaths;
import unnamed.SharedPrefsProvider;

public class MyApplication extends MultiDexApplication {
    /**
     * Assigned in onCreate; getAppContext and getInstance depend on that having run.
     */
    private static MyApplication instance;

    private Handler mainHandler;
    /**
     * Has a single thread, so background tasks run one at a time in the order they were submitted.
     */
    private Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        instance = this;
        DiscoveryManager.init(this);

        MediaPaths.ensureMediaDirs();

        Analytics.init(this, new AnalyticsConfig());

        PromoteSdk.Builder builder = new PromoteSdk.Builder().setIds("YOUR_TRACKING_ID", "YOUR_TRACKING_ID");
        PromoteSdk.init(builder);
    }

    /**
     * Runs at once when already on the main thread and queues otherwise, so the caller can't count
     * on the work being done when this returns.
     */
    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Offloads only main-thread calls; a call from any other thread runs inline on that thread.
     */
    public void runOnBackgroundThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            backgroundExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    public boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void runDelayed(Runnable runnable, long delayed) {
        mainHandler.postDelayed(runnable, delayed);
    }

    /**
     * Removes only pending posts of the same Runnable instance, so callers must keep the instance
     * they passed to runDelayed.
     */
    public void cancelCallback(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    private Locale locale;

    public Locale getLocale() {
        return locale;
    }

    public void updateLocale(Context context) {
        locale = CursorUtils.localeFor(context, SharedPrefsProvider.getStoredInt(context));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Works out the locale and applies it to the base resources before attaching, so the app
        // starts in the stored language.
        updateLocale(base);
        applyLocale(base.getResources(), locale);
        super.attachBaseContext(base);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Reapplies the locale on every call, which undoes a configuration reset made elsewhere;
        // while locale is null nothing changes.
        applyLocale(res, locale);
        return res;
    }

    public static void applyLocale(Resources res, Locale targetLocale) {
        if (res == null || targetLocale == null) return;
        final Configuration configuration = res.getConfiguration();
        // Skips the update when the configuration already has the target locale; from Android N it
        // also sets the locale list and the default locale list.
        if (!targetLocale.equals(configuration.locale)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(targetLocale);
                final LocaleList localeList = new LocaleList(targetLocale);
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);
            } else {
                configuration.setLocale(targetLocale);
            }
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
    }
}
