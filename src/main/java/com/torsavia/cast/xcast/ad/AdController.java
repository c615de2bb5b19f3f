package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torsavia.cast.xcast.MyApplication;

/**
 * Whether ads run: not once "adRemoved" is set, and the network's only when remote config turns
 * it on.
 */
public class AdController {
    private static AdController instance = new AdController();

    public static AdController getInstance() {
        return instance;
    }

    public void init(Context context) {
        AdSdkInitializer.init(context);
    }

    public boolean isEnabled() {
        return !PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("adRemoved", false);
    }

    public boolean isAdEnabled() {
        return isEnabled() && AdSdkInitializer.checkAvailable();
    }

    public boolean isAdReady() {
        return isAdEnabled() && HomeAdLoader.getInstance().isAdReady();
    }
}
