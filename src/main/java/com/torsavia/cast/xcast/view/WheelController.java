/*
 * Custom view that draws a circular pad: a ring split into top, bottom, left and right quarter
 * sectors around a center button, each with an optional icon. Styled attributes supply colors,
 * sizes and icon ids. onSizeChanged derives the geometry and rasterizes the icons, and onDraw
 * translates to the view center before painting. A touch sets a WheelButton state on DOWN, which
 * decides what is highlighted; UP hands that state to the listener and returns it to IDLE. All
 * drawing shares one Paint, and each step sets its color and style before use.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torsavia.cast.xcast.R;

public class WheelController extends View {

    /**
     * Resource ids for the icons; -1 means no icon, and loadBitmap then yields null.
     */
    private int leftResId;
    private int rightResId;
    private int topResId;
    private int bottomResId;
    private int centerResId;
    /**
     * When the attribute is unset these fall back to -1, which as an ARGB int is opaque white.
     */
    private int backgroundColor;
    private int highlightColor;
    private int normalColor;
    private int pressedColor;
    /**
     * Radius in pixels of the center button and inner edge of the ring; defaults to 50.
     */
    private int radius;
    private int strokeColor;
    /**
     * Subtracted from radius for the filled center disc, so once it reaches radius the disc has no
     * positive size.
     */
    private int strokeWidth;
    private Bitmap topBitmap;
    private Bitmap bottomBitmap;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private Bitmap centerBitmap;

    /**
     * Requested sizes for icons that must be rasterized; 0 in either dimension selects the
     * drawable's intrinsic size. Bitmaps that BitmapFactory decodes directly keep their own size.
     */
    private int leftWidth;
    private int leftHeight;
    private int rightWidth;
    private int rightHeight;
    private int topWidth;
    private int topHeight;
    private int bottomWidth;
    private int bottomHeight;
    private int centerWidth;
    private int centerHeight;

    private Paint paint;
    /**
     * Centered on the origin, which onDraw moves to the view center: outerRect spans the whole
     * view, innerRect the center button.
     */
    private RectF outerRect;
    private RectF innerRect;
    private Path ringPath;
    private Path arcPath;
    private Path highlightPath;

    /**
     * Radial thickness of the ring, width / 2 - radius, used to place icons midway across it.
     */
    private int ringWidth;
    private OnButtonClickListener listener;

    public void setOnWheelButtonClickListener(OnButtonClickListener listener) {
        this.listener=listener;
    }

    public enum WheelButton {
        LEFT_BUTTON,
        RIGHT_BUTTON,
        TOP_BUTTON,
        BOTTOM_BUTTON,
        CENTER_BUTTON,
        IDLE
    }

    public interface OnButtonClickListener {
        void onButtonClick(WheelButton wheelButton, WheelController wheelController);
    }

    private WheelButton state = WheelButton.IDLE;
    /**
     * Copied in onSizeChanged; geometry and hit tests use these, so they stay 0 until the first
     * layout.
     */
    private int width, height;
    private int touchX;
    private int touchY;

    public WheelController(Context context) {
        this(context, null);
    }

    public WheelController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelController(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        readAttributes(context, attrs);
        initDrawingObjects();
    }

    private void initDrawingObjects() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        outerRect = new RectF();
        innerRect = new RectF();
        highlightPath = new Path();
        arcPath = new Path();
        ringPath = new Path();
    }

    /**
     * Reads by position in the WheelController styleable: 0-4 icon ids, 5-8 colors, 9 radius, 10
     * stroke width, 11 stroke color, 12-21 icon sizes. The positions must match the declared
     * attribute order.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WheelController);
        topResId = ta.getResourceId(0, -1);
        bottomResId = ta.getResourceId(1, -1);
        leftResId = ta.getResourceId(2, -1);
        rightResId = ta.getResourceId(3, -1);
        centerResId = ta.getResourceId(4, -1);
        highlightColor = ta.getColor(6, -1);
        backgroundColor = ta.getColor(5, -1);
        normalColor = ta.getColor(7, -1);
        pressedColor = ta.getColor(8, -1);
        radius = ta.getDimensionPixelSize(9, 50);
        strokeWidth = ta.getDimensionPixelSize(10, 10);
        strokeColor = ta.getColor(11, Color.BLACK);
        leftWidth = ta.getDimensionPixelSize(12, 0);
        leftHeight = ta.getDimensionPixelSize(13, 0);
        rightWidth = ta.getDimensionPixelSize(14, 0);
        rightHeight = ta.getDimensionPixelSize(15, 0);
        topWidth = ta.getDimensionPixelSize(16, 0);
        topHeight = ta.getDimensionPixelSize(17, 0);
        bottomWidth = ta.getDimensionPixelSize(18, 0);
        bottomHeight = ta.getDimensionPixelSize(19, 0);
        centerWidth = ta.getDimensionPixelSize(20, 0);
        centerHeight = ta.getDimensionPixelSize(21, 0);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(measureSize(widthMeasureSpec), MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(measureSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec)));
    }

    /**
     * AT_MOST becomes a fixed 360 pixels without consulting the limit. EXACTLY and UNSPECIFIED
     * pass the spec size through, which can be 0 for UNSPECIFIED. onMeasure keeps the incoming
     * mode when it rebuilds the spec.
     */
    private int measureSize(int measureSpec) {
        int spec = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        return (spec == MeasureSpec.AT_MOST) ? 360 : specSize;
    }

    /**
     * Example: a 360 by 360 view with radius 50 gives outerRect (-180,-180,180,180), innerRect
     * (-50,-50,50,50) and ringWidth 130. The ring circles use width / 2, while the sector arcs
     * follow outerRect, which also uses height; only in a square view do they coincide.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        height = getMeasuredHeight();
        width = getMeasuredWidth();

        outerRect.set(-width / 2, -height / 2, width / 2, height / 2);
        innerRect.set(-radius, -radius, radius, radius);
        ringWidth = width / 2 - radius;

        loadTopBitmap();
        loadBottomBitmap();
        loadLeftBitmap();
        loadRightBitmap();
        loadCenterBitmap();
    }

    private void loadCenterBitmap() {
        centerBitmap = loadBitmap(centerResId, new Size(centerWidth, centerHeight));
    }

    private void loadRightBitmap() {
        rightBitmap = loadBitmap(rightResId, new Size(rightWidth, rightHeight));
    }

    private void loadLeftBitmap() {
        leftBitmap = loadBitmap(leftResId, new Size(leftWidth, leftHeight));
    }

    private void loadBottomBitmap() {
        bottomBitmap = loadBitmap(bottomResId, new Size(bottomWidth, bottomHeight));
    }

    private void loadTopBitmap() {
        topBitmap = loadBitmap(topResId, new Size(topWidth, topHeight));
    }

    /**
     * BitmapFactory returns null for resources it cannot decode, such as vector or other XML
     * drawables. Those are loaded through AppCompatResources and painted into a new bitmap of the
     * requested size.
     */
    private Bitmap loadBitmap(int resId, Size size) {
        if (resId == -1) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        if (bitmap == null) {
            Drawable drawable = AppCompatResources.getDrawable(getContext(), resId);
            if (drawable != null) {
                bitmap = drawableToBitmap(drawable, size);
            }
        }
        return bitmap;
    }

    /**
     * A drawable reporting no intrinsic size (-1) makes createBitmap throw on the intrinsic-size
     * path. setBounds stretches the drawable over the whole bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable, Size size) {
        Bitmap bitmap;
        if (size == null || size.width == 0 || size.height == 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Loading does not depend on layout, so these setters work before the first size change;
     * passing -1 removes the icon.
     */
    public void setDrawableBottom(int bottomResId) {
        this.bottomResId = bottomResId;
        loadBottomBitmap();
        invalidate();
    }

    public void setDrawableCenter(int centerResId) {
        this.centerResId = centerResId;
        loadCenterBitmap();
        invalidate();
    }

    public void setDrawableLeft(int leftResId) {
        this.leftResId = leftResId;
        loadLeftBitmap();
        invalidate();
    }

    public void setDrawableRight(int rightResId) {
        this.rightResId = rightResId;
        loadRightBitmap();
        invalidate();
    }

    public void setDrawableTop(int topResId) {
        this.topResId = topResId;
        loadTopBitmap();
        invalidate();
    }

    /**
     * The state fill is drawn first so the icons land on top of it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(width / 2, height / 2);
        drawState(canvas);
        drawBitmaps(canvas);
    }

    /**
     * Each edge icon is centered midway across the ring. Example: with height 360 and ringWidth
     * 130, the top icon's center is at y = -115, so a 40-pixel-tall icon is drawn from y = -135.
     */
    private void drawBitmaps(Canvas canvas) {
        if (topBitmap != null) {
            canvas.drawBitmap(topBitmap,
                    -topBitmap.getWidth() / 2,
                    -(height / 2 - ringWidth / 2 + topBitmap.getHeight() / 2),
                    null);
        }
        if (bottomBitmap != null) {
            canvas.drawBitmap(bottomBitmap,
                    -bottomBitmap.getWidth() / 2,
                    height / 2 - ringWidth / 2 - bottomBitmap.getHeight() / 2,
                    null);
        }
        if (leftBitmap != null) {
            canvas.drawBitmap(leftBitmap,
                    -(width / 2 - ringWidth / 2 + leftBitmap.getWidth() / 2),
                    -leftBitmap.getHeight() / 2,
                    null);
        }
        if (rightBitmap != null) {
            canvas.drawBitmap(rightBitmap,
                    width / 2 - ringWidth / 2 - rightBitmap.getWidth() / 2,
                    -rightBitmap.getHeight() / 2,
                    null);
        }
        if (centerBitmap != null) {
            canvas.drawBitmap(centerBitmap,
                    -centerBitmap.getWidth() / 2,
                    -centerBitmap.getHeight() / 2,
                    null);
        }
    }

    private void drawState(Canvas canvas) {
        switch (state) {
            case TOP_BUTTON:
                drawTopButton(canvas);
                break;
            case LEFT_BUTTON:
                drawLeftButton(canvas);
                break;
            case RIGHT_BUTTON:
                drawRightButton(canvas);
                break;
            case BOTTOM_BUTTON:
                drawBottomButton(canvas);
                break;
            case CENTER_BUTTON:
                drawCenterPressed(canvas);
                break;
            default:
                drawCenterButton(canvas, false);
                break;
        }
    }

    /**
     * Two circles filled EVEN_ODD leave their overlap empty, which paints only the ring between
     * radius and width / 2. drawStrokeCircle leaves the paint in STROKE style, so FILL is restored
     * before the disc; later draws also rely on the paint ending in FILL.
     */
    private void drawCenterButton(Canvas canvas, boolean isPressed) {
        canvas.save();
        paint.setColor(backgroundColor);
        ringPath.reset();
        ringPath.addCircle(0, 0, width / 2, Path.Direction.CW);
        ringPath.addCircle(0, 0, radius, Path.Direction.CW);
        ringPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(ringPath, paint);
        canvas.restore();
        drawStrokeCircle(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        if (isPressed) {
            paint.setColor(pressedColor);
        } else {
            paint.setColor(normalColor);
        }
        // With radius 50 and strokeWidth 10, the outline covers 40 to 50 and the disc has radius
        // 40, so they meet without overlap.
        canvas.drawCircle(0, 0, radius - strokeWidth, paint);
    }

    /**
     * Builds one quarter of the ring: the outer arc sweeps 90 degrees clockwise from startAngle,
     * the inner arc returns, and close joins them. Angles run clockwise from the positive x axis
     * because y grows downward.
     */
    private void drawHighlightArc(Canvas canvas, float startAngle) {
        paint.setColor(highlightColor);
        highlightPath.reset();
        highlightPath.arcTo(outerRect, startAngle, 90);
        highlightPath.arcTo(innerRect, startAngle + 90, -90);
        highlightPath.close();
        canvas.drawPath(highlightPath, paint);
    }

    /**
     * Covers the other three quarters: the outer arc sweeps -270 degrees and the inner arc runs
     * back +270, so together with the highlight the ring is painted once. The center disc is
     * redrawn in its unpressed color.
     */
    private void drawSectorBackground(Canvas canvas, float startAngle) {
        paint.setColor(backgroundColor);
        arcPath.reset();
        arcPath.arcTo(outerRect, startAngle, -270);
        arcPath.arcTo(innerRect, startAngle - 270, 270);
        arcPath.close();
        canvas.drawPath(arcPath, paint);
        drawStrokeCircle(canvas);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(normalColor);
        canvas.drawCircle(0, 0, radius - strokeWidth, paint);
    }

    /**
     * A stroke is centered on its path, so drawing at radius - strokeWidth / 2 keeps the outline's
     * outer edge at radius.
     */
    private void drawStrokeCircle(Canvas canvas) {
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(0, 0, radius - strokeWidth / 2, paint);
    }

    /**
     * Quarters by start angle: left 135 to 225, top -135 to -45, right -45 to 45, bottom 45 to
     * 135.
     */
    private void drawLeftButton(Canvas canvas) {
        drawHighlightArc(canvas, 135);
        drawSectorBackground(canvas, 135);
    }

    private void drawTopButton(Canvas canvas) {
        drawHighlightArc(canvas, -135);
        drawSectorBackground(canvas, -135);
    }

    private void drawRightButton(Canvas canvas) {
        drawHighlightArc(canvas, -45);
        drawSectorBackground(canvas, -45);
    }

    private void drawBottomButton(Canvas canvas) {
        drawHighlightArc(canvas, 45);
        drawSectorBackground(canvas, 45);
    }

    private void drawCenterPressed(Canvas canvas) {
        drawCenterButton(canvas, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so later events of the gesture keep arriving. Only DOWN, UP and CANCEL act,
        // so sliding off still reports the button chosen at DOWN. A press outside the wheel
        // reports IDLE.
        touchX = (int) event.getX();
        touchY = (int) event.getY();
        // ACTION_MOVE and secondary-finger events match no case and change nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handlePress(new Point(touchX, touchY));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The listener must see the state before resetState clears it, so these calls keep
                // this order.
                if (listener != null) {
                    listener.onButtonClick(state, this);
                }
                resetState();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                resetState();
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Touch points are in view coordinates, not the translated drawing space, so hit tests compare
     * against (width / 2, height / 2). A point outside the outer circle leaves the state as IDLE.
     */
    private void handlePress(Point p) {
        if (p != null) {
            if (isInOuterCircle(p)) {
                if (isInCenterCircle(p)) {
                    state = WheelButton.CENTER_BUTTON;
                } else {
                    selectDirection(p);
                }
            }
        }
    }

    private void resetState() {
        state = WheelButton.IDLE;
    }

    /**
     * Picks the axis with the larger offset. Example: in a 360 view, a touch at (180, 60) has dy =
     * -120 and dx = 0, giving TOP. On an exact diagonal, where the two offsets are equal, no
     * branch matches and the state is unchanged.
     */
    private void selectDirection(Point p) {
        if (p != null) {
            Point centerPoint = getCenterPoint();
            if (p.y < centerPoint.y && Math.abs(p.y - centerPoint.y) > Math.abs(p.x - centerPoint.x)) {
                state = WheelButton.TOP_BUTTON;
            } else if (p.y > centerPoint.y && Math.abs(p.y - centerPoint.y) > Math.abs(p.x - centerPoint.x)) {
                state = WheelButton.BOTTOM_BUTTON;
            } else if (p.x < centerPoint.x && Math.abs(p.y - centerPoint.y) < Math.abs(p.x - centerPoint.x)) {
                state = WheelButton.LEFT_BUTTON;
            } else if (p.x > centerPoint.x && Math.abs(p.y - centerPoint.y) < Math.abs(p.x - centerPoint.x)) {
                state = WheelButton.RIGHT_BUTTON;
            }
        }
    }

    private boolean isInOuterCircle(Point p) {
        return isInCircle(p, width / 2);
    }

    private boolean isInCenterCircle(Point p) {
        return isInCircle(p, radius);
    }

    /**
     * Uses <=, so a boundary point counts as inside. Example: with radius 50 in a 360 view, a
     * touch at (180, 140) is 40 pixels from the center and hits the center button.
     */
    private boolean isInCircle(Point p, int circleRadius) {
        boolean result = false;
        if (p != null) {
            Point centerPoint = getCenterPoint();
            if (Math.sqrt((p.x - centerPoint.x) * (p.x - centerPoint.x) + (p.y - centerPoint.y) * (p.y - centerPoint.y)) <= circleRadius) {
                result = true;
            }
        }
        return result;
    }

    private Point getCenterPoint() {
        return new Point(width / 2, height / 2);
    }

    private class Size {
        private int width, height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
