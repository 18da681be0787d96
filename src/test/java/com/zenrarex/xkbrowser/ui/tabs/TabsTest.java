/*
 * Tests for Activity_Tabs, a TabActivity whose tab 0 shows bookmarks and tab 1 shows history.
 * Host.child returns the current tab's activity, which owns the grid or list, while the results
 * the browser reads (Navigation and URL) sit on the TabActivity. Data is seeded through xkDBMan.
 * Thumbnails come from xkSafeFileMan in two steps: ReadyBookMarkItem captures a page, then
 * SetBookMarkItem stores it under a bookmark's URL. Add and edit start an editor screen, whose
 * result is handed back by hand with returnResult.
 */
package com.zenrarex.xkbrowser.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.xkbrowser.ui.Activity_Main;
import com.zenrarex.xkbrowser.ui.Browser;
import com.zenrarex.xkbrowser.xkSafeFileMan;
import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A page's view, 200x300, as the browser hands it to xkSafeFileMan for a snapshot. */
    private View page() {
        View page = new View(app);
        // A page 200 wide gives a bookmark icon 25 pixels wide, as the asserts check.
        page.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return page;
    }

    /** What the browser captures of the current page before it opens bookmarks. */
    private void readyThumbnail() {
        // This capture must come before SetBookMarkItem, which attaches the captured image to a
        // URL.
        xkSafeFileMan.ReadyBookMarkItem(page(), new WebView(app));
    }

    /** The intent of the browser's menu: tab 0 bookmarks, 1 history, the current page's title and address. */
    private TabActivity openTabs(int tab, String title, String url) throws Exception {
        Intent intent = new Intent(app, Activity_Tabs.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("WebTitle", title);
        intent.putExtra("URL", url);
        intent.putExtra("SelectTabNumber", tab);
        TabActivity tabs = (TabActivity) Host.launch(intent);
        Host.run(100);
        return tabs;
    }

    private View cell(TabActivity tabs, int position) {
        // The grid belongs to the current tab's activity, not to the TabActivity's own views.
        return ((GridView) Host.child(tabs).findViewById(R.id.gv_BookMark)).getChildAt(position);
    }

    /** Long-presses the first bookmark and picks item of its menu (go, new tab, edit, copy, delete). */
    private void longPressMenu(TabActivity tabs, int item) {
        cell(tabs, 0).performLongClick();
        // The item index follows the menu order given above: 1 opens in a new tab, 2 edits, 4
        // deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.run(100);
    }

    private static String title(View item) {
        return ((TextView) item.findViewById(R.id.tv_Title)).getText().toString();
    }

    private static Bitmap icon(View item) {
        return ((BitmapDrawable) ((ImageView) item.findViewById(R.id.iv_Icon)).getDrawable()).getBitmap();
    }

    /** Launches the editor the app started and fills it in. */
    private Activity editor(String name, String address) throws Exception {
        Activity edit = Host.next();
        ((EditText) edit.findViewById(R.id.edt_Name)).setText(name);
        ((EditText) edit.findViewById(R.id.edt_Address)).setText(address);
        return edit;
    }

    private void ok(Activity edit) {
        edit.findViewById(R.id.ll_Ok).performClick();
        Host.run(100);
    }

    /** Hands the editor's result to the screen that asked for it, as Android would. */
    private void returnResult(Activity asker, Activity edit) {
        // The editor's own start intent is passed back, so the asker receives the request it made.
        shadowOf(asker).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Host.run(100);
    }

    /** The tab's screen closes (on a device its finish closes the tab host too) and leaves the browser its result. */
    private static void assertOpens(TabActivity tabs, int navigation, String url) {
        assertTrue(Host.child(tabs).isFinishing());
        // The result is read from the TabActivity, not from the tab's activity that finished.
        assertEquals(Activity.RESULT_OK, shadowOf((Activity) tabs).getResultCode());
        assertEquals(navigation, shadowOf((Activity) tabs).getResultIntent().getIntExtra("Navigation", -1));
        assertEquals(url, shadowOf((Activity) tabs).getResultIntent().getStringExtra("URL"));
    }

    @Test
    public void bookmarksShowAsAGridWithThumbnailsAndOpenOnTap() throws Exception {
        xkDBMan.InsertBookMark("A", "https://a.example/");
        xkDBMan.InsertBookMark("B", "https://b.example/");
        readyThumbnail();
        // Only B gets the captured thumbnail. B, inserted last, fills cell 0 with its 25-pixel
        // icon, and A follows in cell 1.
        xkSafeFileMan.SetBookMarkItem("https://b.example/");

        TabActivity tabs = openTabs(0, "Now", "https://now.example/");
        assertEquals("B", title(cell(tabs, 0)));
        assertEquals(25, icon(cell(tabs, 0)).getWidth());
        assertEquals("A", title(cell(tabs, 1)));

        cell(tabs, 1).performClick();
        Host.run(100);
        // A plain tap answers Navigation 0 with the bookmark's URL.
        assertOpens(tabs, 0, "https://a.example/");
    }

    @Test
    public void theBrowserLoadsABookmarkOpenedInItsTabOrInANewOne() throws Exception {
        Browser.fresh(false, false);
        xkDBMan.InsertBookMark("A", "https://a.example/");
        Activity_Main main = Browser.start(new Intent());
        // Menu entry 1 opens bookmarks. A tap loads the bookmark in the current tab, so the count
        // stays 1.
        Browser.menu(main, 1);
        TabActivity tabs = (TabActivity) Host.next();
        cell(tabs, 0).performClick();
        Host.run(100);
        Browser.returnTo(main, tabs);
        assertEquals(1, Browser.tabs(main).getCount());
        assertEquals("https://a.example/", Browser.loaded(Browser.tab(main)));

        Browser.menu(main, 1);
        tabs = (TabActivity) Host.next();
        // Long-press item 1 adds a tab. The browser then has 2 tabs, and the new current one loads
        // the bookmark.
        longPressMenu(tabs, 1);
        Browser.returnTo(main, tabs);
        assertEquals(2, Browser.tabs(main).getCount());
        assertEquals("https://a.example/", Browser.loaded(Browser.tab(main)));
    }

    @Test
    public void addingTheCurrentPageStoresItOnce() throws Exception {
        readyThumbnail();
        TabActivity tabs = openTabs(0, "Page", "https://page.example/");
        tabs.findViewById(R.id.btn_addBook).performClick();
        Activity edit = Host.next();
        // The editor is prefilled from the WebTitle and URL extras the tabs screen was opened
        // with.
        assertEquals("Page", ((EditText) edit.findViewById(R.id.edt_Name)).getText().toString());
        assertEquals("https://page.example/", ((EditText) edit.findViewById(R.id.edt_Address)).getText().toString());
        ok(edit);
        assertTrue(edit.isFinishing());
        // The add button's editor answers the TabActivity, whereas the long-press edit below
        // answers the tab's own activity.
        returnResult(tabs, edit);

        assertEquals(1, xkDBMan.SelectAllBookMark().size());
        assertEquals("Page", title(cell(tabs, 0)));
        assertEquals(25, icon(cell(tabs, 0)).getWidth());

        tabs.findViewById(R.id.btn_addBook).performClick();
        edit = editor("Page again", "https://page.example/");
        ok(edit);
        // A URL already stored is refused. The editor stays open with SB_hasURL and the count
        // stays 1.
        assertFalse(edit.isFinishing());
        assertEquals(app.getString(R.string.SB_hasURL), ShadowToast.getTextOfLatestToast());
        assertEquals(1, xkDBMan.SelectAllBookMark().size());
    }

    @Test
    public void longPressOpensInANewTabEditsAndDeletes() throws Exception {
        xkDBMan.InsertBookMark("A", "https://a.example/");
        readyThumbnail();
        xkSafeFileMan.SetBookMarkItem("https://a.example/");
        // The first bookmark's id is 1, so its thumbnail file is Book1.
        File thumbnail = new File(xkSafeFileMan.GetPath("BookMark") + "Book1");
        assertTrue(thumbnail.exists());

        TabActivity tabs = openTabs(0, "Now", "https://now.example/");
        longPressMenu(tabs, 1);
        assertOpens(tabs, 1, "https://a.example/");

        tabs = openTabs(0, "Now", "https://now.example/");
        longPressMenu(tabs, 2);
        // An address of only a space is refused with SB_URLBlankText, and the editor stays open
        // for a second try.
        Activity edit = editor("A2", " ");
        ok(edit);
        assertFalse(edit.isFinishing());
        assertEquals(app.getString(R.string.SB_URLBlankText), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.edt_Address)).setText("https://a2.example/");
        ok(edit);
        returnResult(Host.child(tabs), edit);
        assertEquals("A2", title(cell(tabs, 0)));
        // The edit changes the stored row in place under the same id, Book1.
        assertEquals("https://a2.example/", xkDBMan.SelectBookMarkForId("Book1").url);

        // Delete removes the row, the grid cell and the thumbnail file together.
        longPressMenu(tabs, 4);
        assertEquals(0, xkDBMan.SelectAllBookMark().size());
        assertNull(cell(tabs, 0));
        assertFalse(thumbnail.exists());
    }

    private static void visit(String title, String url) {
        xkStruct.HistoryData visit = new xkStruct.HistoryData();
        visit.title = title;
        visit.url = url;
        xkDBMan.InsertHistory(visit);
        // Each visit gets a 16x16 thumbnail, which the list shows at width 16.
        xkSafeFileMan.SetHistoryItem(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), url);
    }

    private static File historyThumbnail(int id) {
        // History ids start at 1 in insert order, so the visits below map to His1, His2 and His3.
        return new File(xkSafeFileMan.GetPath("History") + "His" + id);
    }

    @Test
    public void historyListsVisitsNewestFirstAndOpensOne() throws Exception {
        visit("One", "https://one.example/");
        visit("Two", "https://two.example/");

        TabActivity tabs = openTabs(1, "Now", "https://now.example/");
        ListView list = Host.child(tabs).findViewById(R.id.lv_History);
        // Newest first: Two, added last, heads the list.
        assertEquals("Two", title(list.getChildAt(0)));
        assertEquals(16, icon(list.getChildAt(0)).getWidth());
        assertEquals("One", title(list.getChildAt(1)));

        list.getChildAt(1).performClick();
        Host.run(100);
        assertOpens(tabs, 0, "https://one.example/");
    }

    @Test
    public void historyDeletesOneAndAllWithTheirThumbnails() throws Exception {
        visit("One", "https://one.example/");
        visit("Two", "https://two.example/");
        visit("Three", "https://three.example/");
        TabActivity tabs = openTabs(1, "Now", "https://now.example/");
        Activity history = Host.child(tabs);
        ListView list = history.findViewById(R.id.lv_History);

        // Newest first the order is Three, Two, One, so child 1 is Two (id 2). Once it is removed,
        // child 1 becomes One.
        list.getChildAt(1).findViewById(R.id.btn_close).performClick();
        Host.run(100);
        assertEquals(2, xkDBMan.SelectAllHistory().size());
        assertEquals(-1, xkDBMan.SelectHistoryId("https://two.example/"));
        assertFalse(historyThumbnail(2).exists());
        assertTrue(historyThumbnail(1).exists());
        assertEquals("One", title(list.getChildAt(1)));

        // A tab snapshot numbered 1 is made, like His1, to show that clearing history leaves the
        // TabList folder untouched.
        xkSafeFileMan.SetTabListItemImage(page(), new WebView(app), 1);
        history.findViewById(R.id.ll_DelAllHistory).performClick();
        Host.run(100);
        // Delete-all empties the list, the history table and every history thumbnail.
        assertEquals(0, list.getChildCount());
        assertEquals(0, xkDBMan.SelectAllHistory().size());
        assertFalse(historyThumbnail(1).exists());
        assertFalse(historyThumbnail(3).exists());
        assertTrue("an open tab's snapshot stays", new File(xkSafeFileMan.GetPath("TabList") + "Tab1").exists());
    }
}
