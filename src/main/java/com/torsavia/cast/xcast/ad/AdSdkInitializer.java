/*
 * Initializes the ad SDK at most once per process, gated by a remote-config flag. available can
 * only go from true to false: the &= keeps it false once the flag has been seen off, and a throw
 * from initialize disables it for good, after which init does nothing.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;

import com.torsavia.cast.xcast.MyApplication;

import unnamed.AdSdk;
import unnamed.RemoteConfig;

public class AdSdkInitializer {
    private static boolean initialized = false;
    private static boolean available = true;

    public static boolean checkAvailable() {
        available &= RemoteConfig.isAltEnabled(MyApplication.getAppContext());
        return available;
    }

    public static void init(Context context) {
        if (!initialized && checkAvailable()) {
            try {
                AdSdk.initialize(context.getApplicationContext());
                initialized = true;
            } catch (Throwable e) {
                available = false;
            }
        }
    }
}
