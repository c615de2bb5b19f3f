/*
 * Static Android helpers: check whether an installed package is enabled, compare two timestamps by
 * calendar day, read this app's version with lazy caching, format a byte count with binary units,
 * and parse an int with a fallback. The two version getters share static fields that one package
 * lookup fills, so the first call to either needs a non-null Context.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.DecimalFormat;
import java.util.Calendar;

public class AppUtils {
    private static int versionCode = -1;
    private static String versionName = null;
    private static String packageName = null;

    /**
     * Both the default state and the explicitly enabled state count as enabled. A disabled state,
     * or an unknown package (which throws IllegalArgumentException), gives false.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        boolean enabled = false;
        if (context == null || packageName == null || packageName.isEmpty()) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        try {
            final int appStatus = pm.getApplicationEnabledSetting(packageName);
            enabled = appStatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || appStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (IllegalArgumentException e) {
            enabled = false;
        } catch (NullPointerException e) {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Uses the device's default time zone: 23:59 and 00:01 of the next day differ in DAY_OF_YEAR,
     * so the result is false.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(time1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(time2);

        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public static int getVersionCode(Context context) {
        // -1 means not yet loaded. If the lookup fails, the value stays -1 and every later call
        // retries the lookup.
        if (versionCode == -1) {
            loadPackageInfo(context);
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        if (versionName == null) {
            loadPackageInfo(context);
        }
        return versionName;
    }

    private static void loadPackageInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
            packageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static String formatSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // The unit comes from the base-1024 magnitude. For example, 1536 gives
        // log10(1536)/log10(1024) ≈ 1.06, so group 1, and 1536/1024 formats as "1.5 kB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static int parseIntOrDefault(String num, int def) {
        if (num == null) {
            return def;
        }

        try {
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
