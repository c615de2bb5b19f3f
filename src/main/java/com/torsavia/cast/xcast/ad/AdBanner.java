/*
 * Differs from Ad only by the layout params it offers: full width, its own height, at the bottom
 * of a FrameLayout container; each call makes a new params object.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A banner, shown across the bottom of its container.
 */
public class AdBanner extends Ad {

    public AdBanner(Context context, AdListener<AdBanner> listener) {
        super(context, listener);
    }

    public FrameLayout.LayoutParams getContainerLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    }
}
