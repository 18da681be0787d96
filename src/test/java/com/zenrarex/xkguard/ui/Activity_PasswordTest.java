/*
 * Exercises the PIN screen in the three modes chosen by the Password_Switch extra. 1000 sets a new
 * PIN that must be typed twice, 1001 changes it and refuses the current PIN as the new one, and
 * 1002 checks it before opening settings. Each test types through the keypad buttons and reads the
 * outcome from toasts, the next started activity and xkInfo. The setting test also checks that the
 * PIN is kept encrypted in the default shared preferences.
 */
package com.zenrarex.xkguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.commonlib.AES128;
import com.zenrarex.xkguard.ui.setting.Activity_Setting;
import com.zenrarex.xkguard.xkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Activity_PasswordTest {
    /**
     * Button ids indexed by digit value, so DIGITS[c - '0'] gives the key for a typed character.
     */
    private static final int[] DIGITS = {R.id.btn_num0, R.id.btn_num1, R.id.btn_num2, R.id.btn_num3, R.id.btn_num4,
            R.id.btn_num5, R.id.btn_num6, R.id.btn_num7, R.id.btn_num8, R.id.btn_num9};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Activity open(int mode) throws Exception {
        // Password_Check 1004 is sent in every mode; only the change test reads it back, from the
        // intent of the settings screen it opens.
        return Host.launch(new Intent(app, Activity_Password.class).putExtra("Password_Switch", mode).putExtra("Password_Check", 1004));
    }

    private static void type(Activity pin, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns '7' into index 7, so only the characters 0 to 9 can be typed.
            pin.findViewById(DIGITS[c - '0']).performClick();
        }
        // Runs 100 ms after each full entry so the screen can act on it before the next entry is
        // typed.
        Host.run(100);
    }

    @Test
    public void setStoresPinThroughAesAndOpensPermissions() throws Exception {
        Activity pin = open(1000);
        type(pin, "1234");
        type(pin, "1234");

        assertTrue(Host.next() instanceof RequestPermissionActivity);
        assertEquals("1234", xkInfo.GetPassword());
        // The raw preference must be nonempty, must not contain the plain PIN and must still
        // decrypt to it with AES128, so the PIN is stored only in encrypted form.
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("PREFERENCE_Password", "");
        assertFalse(stored.isEmpty() || stored.contains("1234"));
        assertEquals("1234", AES128.Decrypt(stored));
        // Reloading xkInfo from preferences and still reading 1234 shows the stored value decrypts
        // back on reload.
        xkInfo.SetPreference(app);
        assertEquals("1234", xkInfo.GetPassword());
    }

    @Test
    public void setRefusesMismatchedRepeat() throws Exception {
        Activity pin = open(1000);
        type(pin, "1234");
        type(pin, "4321");

        assertEquals(app.getString(R.string.Password_Unlikely), Host.toast());
        assertNull(Host.next());
        // A mismatched repeat leaves the PIN unset, which reads as the empty string.
        assertEquals("", xkInfo.GetPassword());
    }

    @Test
    public void changeRefusesOldPinThenStoresNewOne() throws Exception {
        xkInfo.SetPassword("1234");
        Activity pin = open(1001);
        // Typing the current PIN as the new one is refused with the equal-PIN message and opens
        // nothing; 5678 is then typed twice to be accepted.
        type(pin, "1234");
        assertEquals(app.getString(R.string.Password_Error_Equal), Host.toast());
        assertNull(Host.next());

        type(pin, "5678");
        type(pin, "5678");
        Activity setting = Host.next();
        assertTrue(setting instanceof Activity_Setting);
        // The Password_Check value given to the PIN screen reaches the settings screen's intent
        // unchanged.
        assertEquals(1004, setting.getIntent().getIntExtra("Password_Check", 0));
        assertEquals("5678", xkInfo.GetPassword());
    }

    @Test
    public void checkRefusesWrongPinAndOpensSettingsOnRightOne() throws Exception {
        xkInfo.SetPassword("1234");
        Activity pin = open(1002);
        type(pin, "0000");
        assertEquals(app.getString(R.string.Password_Unlikely), Host.toast());
        assertNull(Host.next());

        type(pin, "1234");
        assertTrue(Host.next() instanceof Activity_Setting);
        // A right PIN finishes the PIN screen as settings open.
        assertTrue(pin.isFinishing());
    }
}
