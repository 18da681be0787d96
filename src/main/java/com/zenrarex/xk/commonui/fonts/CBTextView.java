package com.zenrarex.xk.commonui.fonts;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zenrarex.xkguard.xkMan;

/**
 * Text view that draws the app-wide font with synthetic bold set on the paint, not through a bold
 * typeface.
 */
public class CBTextView extends AppCompatTextView {
    public CBTextView(Context context) {
        super(context);
        applyGlobalFont(context);
        setPaintFlags(getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }

    public CBTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyGlobalFont(context);
        setPaintFlags(getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }

    public CBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGlobalFont(context);
        setPaintFlags(getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }

    /**
     * Needs the application class to be xkMan, or the cast throws ClassCastException; unlike the
     * other font views, no edit-mode check guards it.
     */
    private void applyGlobalFont(Context context) {
        setTypeface(((xkMan)context.getApplicationContext()).getGlobalFont());
    }
}
