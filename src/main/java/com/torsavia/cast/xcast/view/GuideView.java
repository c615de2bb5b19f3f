/*
 * Draws a pulsing spotlight over a target view. Three translucent circles are centred on the
 * target's on-screen rectangle, with a warning icon at that centre and optional title and subtitle
 * text near the top left. setTargetView records where the target sits. startAnimation drives a
 * self-reposting runnable that changes the pulse offset and redraws, and stopAnimation ends it.
 * The offset feeds updateRadii, and onDraw reads the radii and the target rectangle, so this state
 * is shared through fields.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.torsavia.cast.xcast.R;

import unnamed.BitmapUtils;
import unnamed.DisplayUtils;

public class GuideView extends View {

    private Paint paint;
    private TextPaint textPaint;

    private Rect targetRect;

    private View targetView;

    private int width, height;
    private int outerRadius, middleRadius, innerRadius;

    private boolean stopped, running;

    private int pulseOffset;
    private boolean expanding;

    private String title;
    private String subtitle;

    private Bitmap icon;

    private StaticLayout titleLayout, subtitleLayout;

    private Runnable animationRunnable;

    public GuideView(Context context) {
        this(context, null);
    }

    public GuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);

        targetRect = new Rect();

        Drawable drawable = getResources().getDrawable(R.drawable.ic_icon_warning);
        // The warning drawable is turned into a bitmap once, at its intrinsic size, and reused on
        // every draw.
        icon = BitmapUtils.drawableToBitmap(drawable, new BitmapUtils.Size(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
    }

    public GuideView setTargetView(View target) {
        this.targetView = target;
        if (targetView != null) {
            // The rectangle is read in a posted runnable so it runs after the current layout pass,
            // when the target has its screen position; the method returns this for chaining.
            post(new Runnable() {
                @Override
                public void run() {
                    targetView.getGlobalVisibleRect(targetRect);
                }
            });
        }
        return this;
    }

    public void startAnimation() {
        stopped = false;
        running = true;

        // Any earlier runnable is removed first, so repeated calls leave one animation loop
        // running.
        removeCallbacks(animationRunnable);
        animationRunnable = new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    removeCallbacks(this);
                    return;
                }

                removeCallbacks(this);
                pulse();
                invalidate();

                // Using post rather than postDelayed reschedules on the next message-loop pass, so
                // the pulse speed follows how often the loop runs, not a fixed interval.
                post(this);
            }
        };
        post(animationRunnable);
    }

    public void stopAnimation() {
        stopped = true;
        running = false;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Grows the offset by 1 px per call and shrinks it by 2, turning at pulseMax and at zero.
     * Because expanding starts false, the first call drops the offset to -2 and flips to growing.
     * If 20 dp is 60 px, growing then takes about 62 frames and shrinking takes 30.
     */
    private void pulse() {
        int maxDp = 20;
        int pulseMax = DisplayUtils.dpToPx(getContext(), maxDp);

        if (expanding) {
            pulseOffset += 1;
        } else {
            pulseOffset -= 2;
        }

        updateRadii();

        if (pulseOffset >= pulseMax) {
            expanding = false;
        }

        if (pulseOffset <= 0) {
            expanding = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Any non-exact spec becomes an exact one of the same size, so wrap_content fills the
        // whole space the parent offers.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        updateRadii();
    }

    private void updateRadii() {
        // A larger pulse offset shrinks the outer and middle radii by half its value. With a 1080
        // px screen and offset 0 these radii are 540 and 90; at offset 60 they are 510 and 60. The
        // inner circle is always 20 dp smaller than the middle one.
        outerRadius = DisplayUtils.screenWidth(getContext()) / 2 - pulseOffset / 2;
        middleRadius = DisplayUtils.screenWidth(getContext()) / 12 - pulseOffset / 2;
        innerRadius = middleRadius - DisplayUtils.dpToPx(getContext(), 20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOuterCircle(canvas);
        drawMiddleCircle(canvas);
        drawInnerCircle(canvas);

        drawIcon(canvas);
        drawTexts(canvas);
    }

    private void drawOuterCircle(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.colorAccent));
        paint.setAlpha(242);

        // getGlobalVisibleRect measures from the top of the screen, so the status bar height is
        // subtracted to move the centre into this view's coordinates; the other circles and the
        // icon use the same shift.
        canvas.drawCircle(targetRect.centerX(), targetRect.centerY() - DisplayUtils.statusBarHeight(getResources()), outerRadius, paint);
    }

    private void drawMiddleCircle(Canvas canvas) {
        paint.setColor(Color.WHITE);
        paint.setAlpha(128);

        canvas.drawCircle(targetRect.centerX(), targetRect.centerY() - DisplayUtils.statusBarHeight(getResources()), middleRadius, paint);
    }

    private void drawInnerCircle(Canvas canvas) {
        paint.setColor(Color.WHITE);
        paint.setAlpha(178);

        canvas.drawCircle(targetRect.centerX(), targetRect.centerY() - DisplayUtils.statusBarHeight(getResources()), innerRadius, paint);
    }

    private void drawIcon(Canvas canvas) {
        if (icon != null && !icon.isRecycled()) {
            canvas.drawBitmap(icon, targetRect.centerX() - icon.getWidth() / 2,
                    targetRect.centerY() - icon.getHeight() / 2 - DisplayUtils.statusBarHeight(getResources()), null);
        }
    }

    private void drawTexts(Canvas canvas) {
        if (!TextUtils.isEmpty(title)) {
            drawTitle(canvas);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            drawSubtitle(canvas);
        }
    }

    private void drawTitle(Canvas canvas) {
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(255);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        canvas.save();
        float height = DisplayUtils.dpToPx(getContext(), 92);
        canvas.translate(DisplayUtils.dpToPx(getContext(), 40), height);
        // The title wraps at a width equal to the target's centre x. The layout is kept in a field
        // because drawSubtitle uses its height.
        titleLayout = new StaticLayout(title, textPaint, targetRect.centerX(), Layout.Alignment.ALIGN_NORMAL, 1, DisplayUtils.dpToPx(getContext(), 5), true);
        titleLayout.draw(canvas);
        canvas.restore();
    }

    private void drawSubtitle(Canvas canvas) {
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(229);
        canvas.save();
        // The subtitle starts 100 dp down plus the title's height. This relies on drawTitle having
        // built titleLayout earlier in the same onDraw whenever title is non-empty.
        float height = DisplayUtils.dpToPx(getContext(), 100) + (TextUtils.isEmpty(title) ? 0 : titleLayout.getHeight());
        canvas.translate(DisplayUtils.dpToPx(getContext(), 40), height);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        subtitleLayout = new StaticLayout(subtitle, textPaint, targetRect.centerX(), Layout.Alignment.ALIGN_NORMAL, 1, DisplayUtils.dpToPx(getContext(), 5), true);
        subtitleLayout.draw(canvas);
        canvas.restore();
    }
}
