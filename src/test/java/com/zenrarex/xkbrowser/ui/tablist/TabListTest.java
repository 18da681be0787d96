/*
 * Tests for Activity_ListTab, the tab switcher. Tabs are seeded as the browser keeps them: a state
 * row in xkDBMan plus a snapshot file from xkSafeFileMan named after the row's id. The list is
 * opened with the current index in CurPos and answers through the SelectTabNumber extra: a tab's
 * index, -1 for a new tab. The last test goes through the browser's own button and hands each
 * result back with Browser.returnTo, checking what the browser then shows.
 */
package com.zenrarex.xkbrowser.ui.tablist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenrarex.xkbrowser.ui.Activity_Main;
import com.zenrarex.xkbrowser.ui.Browser;
import com.zenrarex.xkbrowser.xkSafeFileMan;
import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TabListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A tab as the browser keeps it: its state row and, on pause, its snapshot (200x300 page, half size). */
    private int openTab(String title, String url) {
        xkStruct.StateTabListData state = new xkStruct.StateTabListData();
        state.title = title;
        state.url = url;
        xkDBMan.InsertState(state);
        // The id of the row just inserted names the tab's snapshot file, as snapshot() rebuilds
        // it.
        int id = xkDBMan.SelectRecentState();
        View page = new View(app);
        // The page is measured at exactly 200x300 so the snapshot has a size. The list then shows
        // it at half size, 100x150, as the first test asserts.
        page.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        xkSafeFileMan.SetTabListItemImage(page, new WebView(app), id);
        return id;
    }

    private File snapshot(int id) {
        // The snapshot path is GetPath("TabList") plus "Tab" and the id, for example Tab3 for the
        // third row.
        return new File(xkSafeFileMan.GetPath("TabList") + "Tab" + id);
    }

    /** The intent the browser's tab button sends, the tab at index curPos being current. */
    private Activity openTabList(int curPos) throws Exception {
        Intent intent = new Intent(app, Activity_ListTab.class);
        intent.putExtra("CurPos", curPos);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Activity list = Host.launch(intent);
        Host.run(100);
        return list;
    }

    /** The pager's page at position (tab position - 1), by the tag the adapter gives its image. */
    private View page(ViewPager pager, int position) {
        // The pager holds only the pages it has built, in no fixed child order. So the page is
        // found by the tag its image carries, not by child index. The result is null when that
        // page is not built.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.iv_listItem);
            if (image != null && image.getTag().equals(position))
                return pager.getChildAt(i);
        }
        return null;
    }

    /** The tab list the browser's tab button opens. */
    private static Activity openTabList(Activity_Main main) throws Exception {
        // Opened from the browser, the list gets the current position that main supplies rather
        // than one chosen here.
        main.findViewById(R.id.btn_ListTab).performClick();
        Activity list = Host.next();
        Host.run(100);
        return list;
    }

    private void closeAll(Activity list) {
        list.findViewById(R.id.btn_Menu).performClick();
        Host.run(100);
        ListView menu = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_Popup);
        // The first row of the popup is close-all.
        menu.getChildAt(0).performClick();
        Host.run(100);
    }

    private static void tap(Activity list, int id) {
        list.findViewById(id).performClick();
        Host.run(100);
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void showsEveryTabWithItsSnapshotAndReturnsTheOneTapped() throws Exception {
        openTab("A", "https://a.example/");
        openTab("B", "https://b.example/");
        Activity list = openTabList(0);

        ViewPager pager = list.findViewById(R.id.pager);
        // The adapter counts the two tabs plus two more pages, 4 in all.
        assertEquals(2 + 2, pager.getAdapter().getCount());
        ImageView second = page(pager, 2).findViewById(R.id.iv_listItem);
        Bitmap thumb = ((BitmapDrawable) second.getDrawable()).getBitmap();
        assertEquals(100, thumb.getWidth());
        assertEquals(150, thumb.getHeight());

        second.performClick();
        Host.run(100);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Page 2 holds tab index 1. The default of -2 tells a missing extra apart from the -1 that
        // add returns.
        assertEquals(1, shadowOf(list).getResultIntent().getIntExtra("SelectTabNumber", -2));
    }

    @Test
    public void addAsksForANewTabAndCloseRemovesATabWithItsSnapshot() throws Exception {
        openTab("A", "https://a.example/");
        int b = openTab("B", "https://b.example/");
        openTab("C", "https://c.example/");

        Activity list = openTabList(2);
        tap(list, R.id.btn_AddTab);
        assertEquals(-1, shadowOf(list).getResultIntent().getIntExtra("SelectTabNumber", -2));

        list = openTabList(2);
        ViewPager pager = list.findViewById(R.id.pager);
        page(pager, 2).findViewById(R.id.btn_close).performClick();
        Host.run(100);
        // Closing tab B at index 1 broadcasts ActionSync with ItemPosition 1 and deletes its state
        // row and snapshot. The count drops from 3+2 to 2+2.
        assertEquals(1, broadcasts("ActionSync").get(0).getIntExtra("ItemPosition", -1));
        assertFalse(xkDBMan.HasState(b));
        assertFalse(snapshot(b).exists());
        assertEquals(2 + 2, pager.getAdapter().getCount());
        list.onBackPressed();
        // C was current at index 2. With B before it removed, C is now index 1, so back returns 1.
        assertEquals(1, shadowOf(list).getResultIntent().getIntExtra("SelectTabNumber", -2));
    }

    @Test
    public void closeAllEmptiesTheListAndBackThenExits() throws Exception {
        openTab("A", "https://a.example/");
        Activity list = openTabList(0);
        closeAll(list);
        // Close-all sends one DeleteAll, shows the blank view and disables the menu button, since
        // nothing is left to act on.
        assertEquals(1, broadcasts("DeleteAll").size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_BlankView).getVisibility());
        assertFalse(list.findViewById(R.id.btn_Menu).isEnabled());

        list.onBackPressed();
        Host.run(100);
        // Back with no tabs left sends ExitSignal once, and the list finishes.
        assertEquals(1, broadcasts("ExitSignal").size());
        assertTrue(list.isFinishing());
    }

    @Test
    public void clearingTheTabsRemovesTheirSnapshots() {
        int a = openTab("A", "https://a.example/");
        int b = openTab("B", "https://b.example/");
        // what the browser does on "DeleteAll"
        xkDBMan.DeleteAllState();
        assertEquals(0, xkDBMan.SelectAllState().size());
        assertFalse(snapshot(a).exists());
        assertFalse(snapshot(b).exists());
    }

    @Test
    public void theBrowserShowsTheTabAddedOrPickedAFreshOneAfterCloseAllAndExits() throws Exception {
        Browser.fresh(false, false);
        // The page a new tab opens is the default URL of the current engine.
        String home = app.getResources().getStringArray(R.array.SB_EngineDefaultURL)[xkMan.engine];
        Activity_Main main = Browser.start(new Intent());
        Browser.go(main, "example.org");
        Browser.finish(Browser.tab(main), "http://example.org/");

        Activity list = openTabList(main);
        tap(list, R.id.btn_AddTab);
        Browser.returnTo(main, list);
        // Add gives the browser a second tab, made current and loading the home page.
        assertEquals(2, Browser.tabs(main).getCount());
        assertEquals(home, Browser.loaded(Browser.tab(main)));

        list = openTabList(main);
        // Page 1 is tab 0, the one that loaded example.org.
        page(list.findViewById(R.id.pager), 1).findViewById(R.id.iv_listItem).performClick();
        Host.run(100);
        Browser.returnTo(main, list);
        assertEquals("http://example.org", Browser.loaded(Browser.tab(main)));

        list = openTabList(main);
        closeAll(list);
        tap(list, R.id.btn_AddTab);
        Browser.returnTo(main, list);
        // After close-all then add, the browser holds one new tab on the home page.
        assertEquals(1, Browser.tabs(main).getCount());
        assertEquals(home, Browser.loaded(Browser.tab(main)));

        list = openTabList(main);
        closeAll(list);
        list.onBackPressed();
        Host.run(100);
        // After close-all then back, the browser itself finishes.
        assertTrue(main.isFinishing());
    }
}
