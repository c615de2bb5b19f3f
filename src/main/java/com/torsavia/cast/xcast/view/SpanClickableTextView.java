/*
 * Replaces the first %s in the view's text with a clickable span showing spanText, coloured and
 * optionally underlined. Clicks on that span go to the listener given to setOnClickListener.
 */
package com.torsavia.cast.xcast.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import com.torsavia.cast.xcast.R;

public class SpanClickableTextView extends AppCompatTextView {

    private String spanText;
    private int spanColor;
    private boolean underlined;

    private OnClickListener clickListener;

    /**
     * Reads no attributes and builds no span until setSpanText is called.
     */
    public SpanClickableTextView(Context context) {
        super(context);
    }

    public SpanClickableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpanClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SpanClickableTextView, defStyleAttr, 0);
        // Indexes 0, 1 and 2 are positions in the SpanClickableTextView styleable array; the
        // colour defaults to the current text colour and underlining defaults to off.
        spanText = array.getString(0);
        spanColor = array.getColor(1, getCurrentTextColor());
        underlined = array.getBoolean(2, false);
        array.recycle();
        buildSpan();
    }

    public void setSpanText(String spanText) {
        this.spanText = spanText;
        buildSpan();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Keeps the listener instead of passing it to the superclass, so taps outside the span
        // never call it.
        this.clickListener = l;
    }

    private void performSpanClick() {
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    private void buildSpan() {
        if (getText() == null || spanText == null) {
            return;
        }

        // A limit of 2 splits at the first %s only. For "Read %s now" with spanText "terms", the
        // result is "Read ", then a clickable "terms", then " now". Text without %s is left
        // unchanged.
        String[] paths = getText().toString().split("%s", 2);
        if (paths.length < 2) {
            return;
        }

        setText(paths[0]);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanText);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                performSpanClick();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(underlined);
                ds.setColor(spanColor);
            }
        }, 0, builder.length(), 33);
        append(builder);
        append(paths[1]);
        // LinkMovementMethod dispatches taps to the ClickableSpan. A highlight colour of 0 hides
        // the pressed-span highlight, and the long-click listener consumes long presses.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(0);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }
}
