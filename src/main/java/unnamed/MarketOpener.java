package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

public class MarketOpener {
    private static final String MARKET_PACKAGE = "com.android.vending";

    public static boolean isMarketInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MARKET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens this app's store page, in the store app or else in the browser, and records that the
     * user went to rate ("hasRated"), which ends the rate prompts.
     */
    public static void openMarket(Activity activity) {
        String pkg = activity.getPackageName();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("hasRated", true).apply();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
