/*
 * Stand-in for the permission-guide library's helper: asks the system whether the app is exempt
 * from battery optimisation (always so before Android 6, which has none).
 */
package com.zjlib.permissionguide.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PermissionUtil {

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
