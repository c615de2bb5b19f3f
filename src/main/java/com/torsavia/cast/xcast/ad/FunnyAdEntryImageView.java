/*
 * An image view that carries the EntryBean shown in it and a flag that forbids the ad icon, both
 * set from outside. Its static makeCircleIcon turns an ad icon into a 60 dp badge: the icon is
 * scaled to 48 dp and clipped to a white circle near the top, and then the ad_entry_bg drawable is
 * drawn over it.
 */
package com.torsavia.cast.xcast.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

import unnamed.DisplayUtils;

public class FunnyAdEntryImageView extends AppCompatImageView {
    private FunnyAdEntryHelper.EntryBean entryBean;
    private boolean animatable;
    private boolean forbiddenOutShowIcon;

    public FunnyAdEntryImageView(Context context) {
        super(context);
    }

    public FunnyAdEntryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunnyAdEntryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEntryBean(FunnyAdEntryHelper.EntryBean entryBean, boolean animatable) {
        this.entryBean = entryBean;
        this.animatable = animatable;
    }

    public FunnyAdEntryHelper.EntryBean getEntryBean() {
        return entryBean;
    }

    public void setForbiddenOutShowIcon(boolean forbiddenOutShowIcon) {
        this.forbiddenOutShowIcon = forbiddenOutShowIcon;
    }

    public boolean isForbiddenOutShowIcon() {
        return forbiddenOutShowIcon;
    }

    public static Bitmap makeCircleIcon(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // The sizes are converted from dp to pixels; at a density of 2 they are 96, 120 and 6 px.
        int iconSize = DisplayUtils.dpToPx(MyApplication.getAppContext(), 48f);
        int outSize = DisplayUtils.dpToPx(MyApplication.getAppContext(), 60f);
        int padding = DisplayUtils.dpToPx(MyApplication.getAppContext(), 3f);
        try {
            Bitmap src = bitmap;
            Bitmap bg = bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
            bitmap = Bitmap.createBitmap(outSize, outSize, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            c.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            // The circle exactly covers where the scaled icon is drawn. At a density of 2, its
            // centre is (60, 54) with radius 48, spanning 12 to 108 across and 6 to 102 down, the
            // same area as the 96 px icon placed at (12, 6).
            c.drawCircle(outSize/2f, iconSize/2f + padding, iconSize/2f, paint);
            // SRC_ATOP draws the icon only where the circle is already opaque, which leaves the
            // corners transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            c.drawBitmap(bg, (outSize - iconSize)/2f, padding, paint);
            // The scaled copy is recycled only when createScaledBitmap made a new bitmap, never
            // the caller's source.
            if (bitmap != bg && bg != src && !bg.isRecycled()) {
                bg.recycle();
            }
            // The background is drawn at the top-left corner without scaling, on top of the icon,
            // and is recycled once its pixels are on the canvas.
            bg = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.ad_entry_bg);
            if (bg != null) {
                Paint bgPaint = new Paint();
                bgPaint.setAntiAlias(true);
                c.drawBitmap(bg, 0, 0, bgPaint);
                if (bitmap != bg && !bg.isRecycled()) {
                    bg.recycle();
                }
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }
}
