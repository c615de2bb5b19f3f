/*
 * Stand-in for the ad network's SDK (ad services are not rebuilt). It asks no network: once
 * initialized, every ad request is answered, on the main thread, with a placeholder ad, a solid
 * view labelled "Ad", so the app's ad screens and banners show something.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdSdk {

    /** The answer to one ad request. */
    public interface AdCallback {
        void onAdLoaded(View adView);

        void onAdFailed(String reason);
    }

    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
        Log.i("AdSdk", "initialized for " + context.getPackageName());
    }

    public static void requestAd(final Context context, final AdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    callback.onAdLoaded(placeholder(context));
                } else {
                    callback.onAdFailed("AdSdk.initialize was not called");
                }
            }
        });
    }

    static View placeholder(Context context) {
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x54, 0x6E, 0x7A));
        ad.setGravity(Gravity.CENTER);
        ad.setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return ad;
    }
}
