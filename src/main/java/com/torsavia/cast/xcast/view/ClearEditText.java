/*
 * Turns the right-hand compound drawable into a clear button. The button shows only while the
 * field holds text, and a tap released inside its area empties the field.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ClearEditText extends AppCompatEditText {

    private Drawable clearIcon;

    public ClearEditText(Context context) {
        super(context);
        initClearIcon();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    private void initClearIcon() {
        // Index 2 is the right drawable, so the icon must already be set there, for example in
        // XML, when construction finishes; without one the view acts as a plain EditText.
        clearIcon = getCompoundDrawables()[2];
        updateClearIcon(getText());
    }

    private void updateClearIcon(CharSequence text) {
        // The null check also covers calls from onTextChanged during the superclass constructor,
        // before clearIcon is assigned.
        if (clearIcon != null) {
            boolean clearable = text != null && text.length() > 0;
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], clearable ? clearIcon : null, getCompoundDrawables()[3]);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon(text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && clearIcon != null) {
            float x = event.getX();
            float y = event.getY();
            int paddingEnd = getWidth() - getPaddingRight();
            int paddingBottom = getHeight() - getPaddingBottom();
            // The hit box is the icon-sized area just inside the right and bottom padding. With
            // width 400, right padding 16 and a 48-wide icon, x must fall strictly between 336 and
            // 384.
            boolean inCompoundDrawableArea = x < paddingEnd &&
                    x > paddingEnd - clearIcon.getIntrinsicWidth()
                    && y < paddingBottom
                    && y > paddingBottom - clearIcon.getIntrinsicHeight();
            if (inCompoundDrawableArea) {
                setText("");
            }
        }
        return super.onTouchEvent(event);
    }
}
