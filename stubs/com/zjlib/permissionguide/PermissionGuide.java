/*
 * Stand-in for the permission-guide library: showGuide opens the system's battery-optimisation
 * settings, where the user exempts the app. The library's own tip screens are not rebuilt, so
 * requestExTips shows nothing. A config with enabled=false turns the guide off.
 */
package com.zjlib.permissionguide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import unnamed.PermissionGuideConfig;

public class PermissionGuide {

    private static final PermissionGuide instance = new PermissionGuide();

    private PermissionGuideConfig config;

    public static PermissionGuide getInstance() {
        return instance;
    }

    public void init(Activity activity, PermissionGuideConfig config) {
        this.config = config;
    }

    public void requestExTips(Activity activity) {
    }

    /** The four flags choose among the library's own tip screens, which the stand-in has not. */
    public void showGuide(Activity activity, boolean first, boolean second, boolean third, boolean fourth) {
        if (config != null && !config.enabled) {
            return;
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Log.w("PermissionGuide", "no battery-optimisation settings here", e);
        }
    }
}
