/*
 * Subtitle text view that holds back text updates while touched, filling the canvas with a fixed
 * color under the text until the touch ends, then showing the latest text.
 */
package com.torsavia.cast.xcast;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SubtitleTextView extends AppCompatTextView {

    public SubtitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean touching;
    private boolean textPending;
    private CharSequence pendingText;

    public void setTextCustom(CharSequence text) {
        // While touching, only the newest text is kept; it replaces any earlier pending one.
        if (touching) {
            pendingText = text;
            textPending = true;
        } else {
            super.setText(text);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (touching) {
            canvas.drawColor(1308622847);
        }
        super.onDraw(canvas);
    }

    void setTouching(boolean t) {
        touching = t;
        if (!t) {
            // Releasing the touch applies the pending text; invalidate redraws so the touch fill
            // is added or removed.
            if (textPending) {
                setText(pendingText);
            }
            textPending = false;
        }
        invalidate();
    }
}
