/*
 * Robolectric tests of the settings screen, Activity_Setting. Each test calls open(), which
 * registers a phone with Host, puts the returned product, that phone and the parent email into
 * xkInfo, and then launches the screen. The test then clicks views and calls Host.run before
 * checking the results. Results are read from xkInfo, dialogs and toasts, started or stopped
 * components, the SQLite database and the Realm store. Any xkInfo switch a test depends on is set
 * before open(), because the screen shows the stored values as soon as it is up.
 */
package com.zenrarex.xkguard.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.Activity_Password;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkInfo;

import io.realm.Realm;

import kr.co.zenrarex.privacy.util.cache.RealmCache;
import kr.co.zenrarex.privacy.util.cache.site.AdultCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Activity_SettingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every test passes its own phone number, so each one gets its own registered account and
     * product.
     */
    private Activity open(String phone) throws Exception {
        xkInfo.SetProduct(Host.register(phone, "parent@example.com"));
        xkInfo.SetCTelNum(phone);
        xkInfo.SetEmail("parent@example.com");
        return Host.launch(new Intent(app, Activity_Setting.class).putExtra("Password_Check", 1004));
    }

    @Test
    public void switchesPostAndStoreTheirStateAndTheRowsOpenTheirScreens() throws Exception {
        // Push and browser detection are forced off so that clicking them turns them on; the topic
        // check further down depends on push going from off to on.
        xkInfo.SetReceivePush(false);
        xkInfo.SetDetectBrowser(false);
        Activity setting = open("01050000011");
        // boxes and stored are parallel arrays: index i pairs a checkbox with the xkInfo getter
        // holding its value, so both must keep the same order.
        int[] boxes = {R.id.cb_blockapp, R.id.cb_blockmovie, R.id.cb_blocksite, R.id.cb_blockucc, R.id.cb_detectbrowser, R.id.cb_push, R.id.cb_sms, R.id.cb_mail};
        BooleanSupplier[] stored = {xkInfo::IsBlockXApp, xkInfo::IsBlockXMovie, xkInfo::IsBlockXSite, xkInfo::IsBlockXUcc, xkInfo::IsDetectBrowser, xkInfo::IsReceivePush, xkInfo::IsReceiveSMS, xkInfo::IsReceiveEmail};
        boolean[] before = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            before[i] = stored[i].getAsBoolean();
            // Before any click, each box must show the value xkInfo stored for it.
            assertEquals(before[i], ((CheckBox) setting.findViewById(boxes[i])).isChecked());
            setting.findViewById(boxes[i]).performClick();
        }
        // Host.run is called only after all eight clicks, and each stored value is then expected
        // to be the inverse of what it was before its click.
        Host.run(2000);
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(!before[i], stored[i].getAsBoolean());
        }
        // Push was off before its click, so turning it on has to add the topic.
        assertTrue(Host.topics().contains("xkguard-android"));

        CheckBox defaultBrowser = setting.findViewById(R.id.cb_defaultbrowser);
        assertTrue(defaultBrowser.isChecked());
        // The default-browser box does not uncheck on click; it opens a dialog with the uncheck
        // message and stays checked until the dialog's negative button is pressed.
        defaultBrowser.performClick();
        assertEquals(setting.getString(R.string.SB_Setting_Uncheck_Default), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        assertTrue(defaultBrowser.isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertFalse(defaultBrowser.isChecked());

        setting.findViewById(R.id.layout_setting_password).performClick();
        Intent pin = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Password.class.getName(), pin.getComponent().getClassName());
        // The password row opens Activity_Password with Password_Switch set to 1001.
        assertEquals(1001, pin.getIntExtra("Password_Switch", 0));
    }

    @Test
    public void emailPageSavesANewAddressAndRefusesAMalformedOne() throws Exception {
        Activity setting = open("01050000012");
        ViewFlipper pages = setting.findViewById(R.id.vf_setting);
        setting.findViewById(R.id.layout_setting_email).performClick();
        Host.run(100);
        // Child 1 of the flipper is the email page, and the field is filled with the stored
        // address.
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(setting.getString(R.string.Setting_Email_Title), ((TextView) setting.findViewById(R.id.tv_Title)).getText().toString());
        EditText input = setting.findViewById(R.id.edt_Email_Modify);
        assertEquals("parent@example.com", input.getText().toString());

        // The malformed address shows the failure toast, leaves xkInfo unchanged and keeps the
        // email page showing.
        input.setText("parent@@example");
        setting.findViewById(R.id.btn_Email_Save).performClick();
        Host.run(500);
        assertEquals(setting.getString(R.string.Setting_Email_Modify_Fail), Host.toast());
        assertEquals("parent@example.com", xkInfo.GetEmail());
        assertEquals(1, pages.getDisplayedChild());

        input.setText("mother@example.com");
        setting.findViewById(R.id.btn_Email_Save).performClick();
        // A valid address is stored and the flipper goes back to child 0.
        Host.run(1500);
        assertEquals(setting.getString(R.string.Setting_Email_Modify_Success), Host.toast());
        assertEquals("mother@example.com", xkInfo.GetEmail());
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void refusalsKeepTheOldState() throws Exception {
        xkInfo.SetBlockXApp(true);
        Activity setting = open("01050000013");
        // The product is replaced after launch with "0", which is not the value registered for
        // this phone, so requests made from here on are refused with the message in the toast.
        xkInfo.SetProduct("0");
        setting.findViewById(R.id.cb_blockapp).performClick();
        Host.run(1500);
        // The block-app switch keeps its earlier true value even though its click was refused.
        assertTrue(xkInfo.IsBlockXApp());
        assertEquals("등록되지 않은 사용자입니다.", Host.toast());

        setting.findViewById(R.id.btn_Delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Host.run(1500);
        // The confirmed delete is refused too: the phone number stays and no uninstall screen is
        // started.
        assertEquals("01050000013", xkInfo.GetCTelNum());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deleteAccountStopsTheServiceWipesEverythingAndAsksToUninstall() throws Exception {
        String phone = "01050000014";
        Activity setting = open(phone);
        // A topic, the service flag, a SQLite row and a Realm object are set up first, so each
        // wipe has something to remove; the Realm object is created inside a transaction.
        FirebaseMessaging.getInstance().subscribeToTopic("xkguard-android-" + phone);
        xkInfo.SetServiceStatus(true);
        xkDBMan.InsertXSiteInfo("hash", "http://adult.example/");
        Realm realm = RealmCache.getInstance(app).getRealm();
        realm.beginTransaction();
        realm.createObject(AdultCache.class, "hash").setSiteType(1);
        realm.commitTransaction();

        setting.findViewById(R.id.btn_Delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Host.run(1500);

        // The service is stopped first, then the start flag and phone number are cleared,
        // BlockSiteLog and AdultCache are emptied, and the phone's topic is unsubscribed.
        assertEquals(ServiceClass.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(xkInfo.IsStartService());
        assertEquals("", xkInfo.GetCTelNum());
        SQLiteDatabase db = xkDBMan.dbManager.getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "BlockSiteLog"));
        db.close();
        assertEquals(0, realm.where(AdultCache.class).count());
        assertFalse(Host.topics().contains("xkguard-android-" + phone));
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        // The last started activity is the ACTION_DELETE request for this app's own package.
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }
}
