package com.zenrarex.xk.commonui.fonts;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.Gravity;

import com.zenrarex.xkguard.xkMan;

/**
 * Button with the app-wide font and centered text; from Lollipop the state list animator is
 * removed so presses do not animate elevation.
 */
public class CButton extends AppCompatButton {
    public CButton(Context context) {
        super(context);
        // Skipped in layout preview, so the xkMan cast runs only in the app.
        if(!isInEditMode()) {
            applyGlobalFont(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(null);
        }
        setGravity(Gravity.CENTER);
    }

    public CButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) {
            applyGlobalFont(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(null);
        }
        setGravity(Gravity.CENTER);
    }

    public CButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            applyGlobalFont(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStateListAnimator(null);
        }
        setGravity(Gravity.CENTER);
    }

    /**
     * Needs the application class to be xkMan, or the cast throws ClassCastException.
     */
    private void applyGlobalFont(Context context) {
        setTypeface(((xkMan)context.getApplicationContext()).getGlobalFont());
    }
}
