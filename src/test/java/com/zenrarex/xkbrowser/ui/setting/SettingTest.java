/*
 * Tests for the settings screen and the screens its rows open: engine choice, privacy and the
 * guard's intro. The helpers launch the screen with the flags the browser menu uses, click
 * ListView rows by child index and pick up the started screen with Host.next. A row counts as
 * chosen only when marked holds, which needs both its checkbox and its subtitle. Engine tests
 * check the stored value in xkInfo, xkMan's fields and the search URL the browser then builds.
 */
package com.zenrarex.xkbrowser.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.xkbrowser.ui.Activity_Main;
import com.zenrarex.xkbrowser.ui.Browser;
import com.zenrarex.xkbrowser.ui.setting.engine.Activity_Engine;
import com.zenrarex.xkbrowser.ui.setting.privacy.Activity_Privacy;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.Activity_Intro;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent of the browser's menu item "settings". */
    private Activity openSettings() throws Exception {
        Intent intent = new Intent(app, Activity_Setting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return Host.launch(intent);
    }

    private static View row(Activity activity, int listId, int position) {
        // getChildAt indexes the laid-out children. So position matches the adapter position only
        // while the list is not scrolled, which holds for these short lists.
        return ((ListView) activity.findViewById(listId)).getChildAt(position);
    }

    private Activity openRow(int position) throws Exception {
        row(openSettings(), R.id.lv_DefSetting, position).performClick();
        Host.run(100);
        // The row's click starts a screen, and Host.next returns that screen for the caller to
        // inspect.
        return Host.next();
    }

    private static String subtitle(View row) {
        return ((TextView) row.findViewById(R.id.tv_SubTitle)).getText().toString();
    }

    private static boolean marked(View row) {
        // Both halves are required. A selected checkbox with a hidden subtitle, or the reverse,
        // does not count as chosen.
        return row.findViewById(R.id.cb_Choice).isSelected() && row.findViewById(R.id.tv_SubTitle).getVisibility() == View.VISIBLE;
    }

    @Test
    public void engineRowMarksTheStoredEngineAndStoresANewChoice() throws Exception {
        String[] engines = app.getResources().getStringArray(R.array.SB_EngineSimpleName);
        Activity engine = openRow(0);
        assertTrue(engine instanceof Activity_Engine);
        // On fresh app data the stored engine is index 0.
        assertTrue(marked(row(engine, R.id.lv_Engine, 0)));
        assertFalse(marked(row(engine, R.id.lv_Engine, 2)));

        row(engine, R.id.lv_Engine, 2).performClick();
        assertTrue(marked(row(engine, R.id.lv_Engine, 2)));
        assertFalse(marked(row(engine, R.id.lv_Engine, 0)));
        // One tap must update all three places: xkMan.engine, the stored value in xkInfo, and
        // engineUrl from SB_EngineDefaultURL at the same index 2.
        assertEquals(2, xkMan.engine);
        assertEquals(2, xkInfo.GetEngine());
        assertEquals(app.getResources().getStringArray(R.array.SB_EngineDefaultURL)[2], xkMan.engineUrl);

        // A newly opened settings screen shows the chosen engine's short name from
        // SB_EngineSimpleName as the subtitle of row 0.
        assertEquals(engines[2], subtitle(row(openSettings(), R.id.lv_DefSetting, 0)));
    }

    @Test
    public void theBrowsersNextSearchUsesTheEngineChosen() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        // Entry 6 of the browser's menu opens settings. Row 0 then opens the engine list, and the
        // engine at index 2 is chosen.
        Browser.menu(main, 6);
        row(Host.next(), R.id.lv_DefSetting, 0).performClick();
        Host.run(100);
        row(Host.next(), R.id.lv_Engine, 2).performClick();
        Browser.go(main, "kittens");
        // Text that is not an address is formatted into the query pattern of the engine just
        // chosen. Here that is index 2 of SB_EngineQuery with "kittens".
        assertEquals(String.format(app.getResources().getStringArray(R.array.SB_EngineQuery)[2], "kittens"), Browser.loaded(Browser.tab(main)));
    }

    @Test
    public void engineListMarksTheChosenRowAfterARebind() throws Exception {
        Activity engine = openRow(0);
        ListView list = engine.findViewById(R.id.lv_Engine);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        Host.run(100);

        row(engine, R.id.lv_Engine, 1).performClick();
        assertTrue(marked(row(engine, R.id.lv_Engine, 1)));
        assertFalse(marked(row(engine, R.id.lv_Engine, 0)));
    }

    @Test
    public void privacyRowsSwitchLocationAndClearItsPermits() throws Exception {
        // Seeds one location permit in WebViewChromiumPrefs, so that the clear row has something
        // to delete.
        app.getSharedPreferences("WebViewChromiumPrefs", 0).edit().putBoolean("https://maps.example/", true).commit();
        boolean use = xkInfo.IsUseLocationPermit();
        Activity privacy = openRow(1);
        assertTrue(privacy instanceof Activity_Privacy);

        row(privacy, R.id.lv_Engine, 0).performClick();
        Host.run(100);
        // The toggle flips whatever was stored, so the expected value is the negation of the value
        // read before the screen opened.
        assertEquals(!use, xkInfo.IsUseLocationPermit());
        assertEquals(!use, row(privacy, R.id.lv_Engine, 0).findViewById(R.id.cb_Choice).isSelected());
        // Exactly one SettingSync broadcast is expected for one toggle.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "SettingSync".equals(i.getAction())).count());

        row(privacy, R.id.lv_Engine, 1).performClick();
        // Clearing asks for confirmation first. Only the positive button empties the whole
        // preferences file and shows SB_DeleteOK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        SharedPreferences permits = app.getSharedPreferences("WebViewChromiumPrefs", 0);
        assertTrue(permits.getAll().isEmpty());
        assertEquals(app.getString(R.string.SB_DeleteOK), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardRowOpensTheGuardsIntro() throws Exception {
        openSettings().findViewById(R.id.ll_GoSetting).performClick();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity_Intro.class.getName(), intro.getComponent().getClassName());
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
