package com.zenrarex.xk.commonui.fonts;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zenrarex.xkguard.xkMan;

/**
 * Text view that uses the app-wide font from xkMan.
 */
public class CTextView extends AppCompatTextView {
    public CTextView(Context context) {
        super(context);
        // Skipped in layout preview, so the xkMan cast runs only in the app.
        if (!isInEditMode()) {
            applyGlobalFont(context);
        }
    }

    public CTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyGlobalFont(context);
        }
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyGlobalFont(context);
        }
    }

    /**
     * Needs the application class to be xkMan, or the cast throws ClassCastException.
     */
    private void applyGlobalFont(Context context) {
        setTypeface(((xkMan) context.getApplicationContext()).getGlobalFont());
    }
}
