/*
 * Inflates the activity_regist layout with the app's context and walks the view tree. Each view
 * whose class lives in this test's package must be a TextView that uses the exact Typeface from
 * getGlobalFont, and CBTextView ones must also draw fake bold. The seen set counts the distinct
 * classes found, and four must turn up.
 */
package com.zenrarex.xk.commonui.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FontsTest {
    private final Set<Class<?>> seen = new HashSet<>();

    @Test
    public void widgetsInALayoutTakeTheAppFont() {
        xkMan app = (xkMan) RuntimeEnvironment.getApplication();
        assertNotNull(app.getGlobalFont());
        check(LayoutInflater.from(app).inflate(R.layout.activity_regist, null), app.getGlobalFont());
        assertEquals(4, seen.size());
    }

    private void check(View view, Typeface font) {
        if (view.getClass().getPackage() == FontsTest.class.getPackage()) {
            seen.add(view.getClass());
            // assertSame demands the one shared instance, not an equal copy.
            assertSame(font, ((TextView) view).getTypeface());
            if (view instanceof CBTextView)
                assertTrue((((TextView) view).getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG) != 0);
        }
        if (view instanceof ViewGroup) {
            // Recurses into every group, so widgets nested at any depth are checked.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                check(((ViewGroup) view).getChildAt(i), font);
        }
    }
}
