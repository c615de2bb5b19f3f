/*
 * Adds display to Ad: show() moves the loaded view into a container, marks it showing and wires
 * the activity's close button; close() removes it and, when the listener is an AdLoader, calls its
 * onAdClosed. getIcon() renders the same view off screen into a square bitmap. The showing flag
 * lets close() act once per show().
 */
package com.torsavia.cast.xcast.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torsavia.cast.xcast.R;

import unnamed.DisplayUtils;

/**
 * The full-screen ad of FunnyAdActivity; its picture also makes the entry icon.
 */
public class FunnyAd extends Ad {
    /**
     * True from show() until close(); a second close() then returns false.
     */
    private boolean showing;

    public FunnyAd(Context context, AdListener<FunnyAd> listener) {
        super(context, listener);
    }

    public void show(final Activity activity, FrameLayout container, boolean blackStyle) {
        View adView = getAdView();
        if (adView == null) {
            // Nothing loaded: the container stays empty and showing stays false.
            return;
        }
        // A view can have only one parent, so it is taken out of any earlier container before
        // being added here.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        showing = true;
        View closeButton = activity.findViewById(R.id.close_button);
        // Without a close_button in the activity's layout, the ad is hidden only by a close() call
        // from elsewhere.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the activity only when this call really took the ad off the screen.
                    if (close()) {
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Takes the ad off the screen; the loader then fetches a fresh one. False when it was not
     * showing.
     */
    @SuppressWarnings("unchecked")
    public boolean close() {
        if (!showing) {
            return false;
        }
        showing = false;
        View adView = getAdView();
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        if (getListener() instanceof AdLoader) {
            ((AdLoader<FunnyAd>) getListener()).onAdClosed(this);
        }
        return true;
    }

    /**
     * The ad drawn at 48 dp, or null before it is loaded.
     */
    Bitmap getIcon() {
        View adView = getAdView();
        if (adView == null) {
            return null;
        }
        int size = DisplayUtils.dpToPx(context, 48f);
        adView.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        // Measured and laid out at exactly size by size, so the bitmap holds the whole ad at icon
        // size whatever its size on screen.
        adView.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        adView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
