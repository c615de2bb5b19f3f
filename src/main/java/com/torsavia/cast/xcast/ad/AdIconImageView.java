/*
 * An image view that hides itself whenever it has no image. Each constructor sets GONE or VISIBLE
 * from the drawable inflated from attributes, and setImageBitmap repeats that check after every
 * bitmap change, so passing null collapses the view.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class AdIconImageView extends AppCompatImageView {
    public AdIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(getDrawable() != null ? View.VISIBLE : View.GONE);
    }

    public AdIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVisibility(getDrawable() != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setVisibility(bm != null ? View.VISIBLE : View.GONE);
    }
}
