/*
 * Stand-in for the promotion SDK's app wall (ad services are not rebuilt): it shows the ad
 * placeholder in a dialog instead of a wall of promoted apps.
 */
package cc.promote.mobvista;

import android.app.Activity;
import android.app.AlertDialog;

import unnamed.AdSdk;

public class MobVistaInitializer {

    public static void showAppWall(final Activity activity) {
        AdSdk.requestAd(activity, new AdSdk.AdCallback() {
            @Override
            public void onAdLoaded(android.view.View adView) {
                if (!activity.isFinishing()) {
                    new AlertDialog.Builder(activity).setView(adView).setPositiveButton(android.R.string.ok, null).show();
                }
            }

            @Override
            public void onAdFailed(String reason) {
            }
        });
    }
}
