/*
 * Drives the main screen under Robolectric after signing in a registered phone. It checks that
 * each of the four block flags marks both of its icons, and that the report button opens the
 * report screen while the setting button goes through the PIN screen first. It also checks that
 * password recovery names and mails the stored email, or shows the server's refusal when the phone
 * is unknown. signIn runs before each launch because the main screen reads the product, phone,
 * email and PIN stored in xkInfo.
 */
package com.zenrarex.xkguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.report.Activity_Report;
import com.zenrarex.xkguard.ui.setting.Activity_Setting;
import com.zenrarex.xkguard.xkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Activity_MainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers the phone with Host and stores the returned product with the same phone, email and
     * PIN 2580 in xkInfo, so both tests start from a signed-in account.
     */
    private static void signIn(String phone) throws Exception {
        xkInfo.SetProduct(Host.register(phone, "parent@example.com"));
        xkInfo.SetCTelNum(phone);
        xkInfo.SetEmail("parent@example.com");
        xkInfo.SetPassword("2580");
    }

    @Test
    public void showsBlockStatesOpensReportSettingsThroughThePinAndFindsThePassword() throws Exception {
        signIn("01050000001");
        // App and video blocking are on while site and UCC blocking are off, so the asserts below
        // check both the selected and the unselected state of the icon pairs.
        xkInfo.SetBlockXApp(true);
        xkInfo.SetBlockXSite(false);
        xkInfo.SetBlockXMovie(true);
        xkInfo.SetBlockXUcc(false);
        Activity main = Host.launch(new Intent(app, Activity_Main.class));
        assertTrue(main.findViewById(R.id.iv_xAppState).isSelected() && main.findViewById(R.id.iv_xState01).isSelected());
        assertFalse(main.findViewById(R.id.iv_xSiteState).isSelected() || main.findViewById(R.id.iv_xState02).isSelected());
        assertTrue(main.findViewById(R.id.iv_xVideoState).isSelected() && main.findViewById(R.id.iv_xState03).isSelected());
        assertFalse(main.findViewById(R.id.iv_xUccState).isSelected() || main.findViewById(R.id.iv_xState04).isSelected());

        main.findViewById(R.id.iv_report).performClick();
        assertTrue(Host.next() instanceof Activity_Report);

        main.findViewById(R.id.iv_setting).performClick();
        Activity pin = Host.next();
        // Types 2, 5, 8, 0, the PIN stored by signIn; any other sequence would not lead on to the
        // settings screen.
        for (int id : new int[] {R.id.btn_num2, R.id.btn_num5, R.id.btn_num8, R.id.btn_num0}) {
            pin.findViewById(id).performClick();
        }
        // The settings screen is expected on top of the PIN screen once 500 ms have been run.
        assertTrue(Host.follow(pin, 500) instanceof Activity_Setting);

        main.findViewById(R.id.iv_findpw).performClick();
        // The recovery dialog's message must contain the stored email, the address the password
        // goes to.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString().contains("parent@example.com"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Runs 1500 ms so the recovery request can finish before the toast is read.
        Host.run(1500);
        assertEquals(app.getString(R.string.SendEmail_Success), Host.toast());
    }

    @Test
    public void findPasswordShowsTheServersRefusal() throws Exception {
        signIn("01050000002");
        // Overwrites the phone after registration, so recovery asks about a number the server
        // never registered and the toast shows the server's own refusal text.
        xkInfo.SetCTelNum("01050009999");
        Activity main = Host.launch(new Intent(app, Activity_Main.class));
        main.findViewById(R.id.iv_findpw).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Host.run(1500);
        assertEquals("등록되지 않은 사용자입니다.", Host.toast());
    }
}
