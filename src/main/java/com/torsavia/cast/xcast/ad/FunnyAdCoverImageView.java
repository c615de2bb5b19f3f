/*
 * An image view that sizes its own layout params from each bitmap before showing it, once the
 * static maxWidth is above zero. With maxWidth at zero or below, it behaves as a plain image view.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.cc.promote.utils.DimenUtils;
import com.torsavia.cast.xcast.MyApplication;

public class FunnyAdCoverImageView extends AppCompatImageView {
    public static int maxWidth = 0;

    public FunnyAdCoverImageView(Context context) {
        super(context);
    }

    public FunnyAdCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunnyAdCoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (maxWidth <= 0) {
            super.setImageBitmap(bm);
            return;
        }
        int w = 0;
        int h = 0;
        if (bm != null) {
            w = bm.getWidth();
            h = bm.getHeight();
        }

        ViewGroup.LayoutParams lp = getLayoutParams();
        // A width already set above zero is kept; otherwise the width becomes maxWidth less 16 dp,
        // so maxWidth is taken in pixels.
        if (lp.width <= 0) {
            lp.width = maxWidth - DimenUtils.dpToPx(MyApplication.getAppContext(), 16.0F);
        }
        if (w > 0) {
            // Height follows the bitmap's height-to-width ratio, capped at 0.7. On a 600 px width,
            // a 1000x500 bitmap gives 300 and a square bitmap gives 420. A null bitmap or one of
            // zero width gives height 0.
            lp.height = (int)(lp.width * Math.min(0.7f, h / (float)w));
        } else{
            lp.height = 0;
        }

        super.setImageBitmap(bm);
    }
}
