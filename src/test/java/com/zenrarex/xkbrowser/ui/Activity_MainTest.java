/*
 * Robolectric tests of the browser screen Activity_Main, each starting from Browser.fresh and
 * driving the screen through the Browser and Host helpers. Browser.launch returns a controller for
 * tests that pause, resume or destroy the screen, while Browser.start gives the activity alone.
 * Browser.menu picks more-menu entries by position. The assertions show that 0 opens a new tab, 1
 * and 2 start screens carrying a SelectTabNumber, 3 shares, 4 installs a home-screen shortcut, 5
 * toggles desktop mode and 6 opens settings. Host.run lets posted work finish before results are
 * read.
 */
package com.zenrarex.xkbrowser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.xkbrowser.ui.setting.Activity_Setting;
import com.zenrarex.xkbrowser.ui.tabs.Activity_Tabs;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The browser screen: start and restore, address bar, more menu, long-press menu, exit signal. */
@RunWith(RobolectricTestRunner.class)
public class Activity_MainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startOpensHomeRestoresTabsAndOpensViewIntentUrl() throws Exception {
        Browser.fresh(false, false);
        // The expected home page is the default URL of the engine selected by xkMan.engine.
        String home = app.getResources().getStringArray(R.array.SB_EngineDefaultURL)[xkMan.engine];
        ActivityController<Activity_Main> first = Browser.launch(new Intent());
        Activity_Main main = first.get();
        assertEquals(1, Browser.tabs(main).getCount());
        assertEquals(home, Browser.loaded(Browser.tab(main)));
        // Two finished loads, the home page and then a link inside it, so tab 0's last page is
        // home plus "news".
        Browser.finish(Browser.tab(main), home);
        Browser.finish(Browser.tab(main), home + "news"); // a link followed inside the page

        // Menu 0 opens a second tab, which loads example.org and is then put into desktop mode by
        // menu 5 before the screen is destroyed.
        Browser.menu(main, 0);
        Browser.go(main, "example.org");
        Browser.finish(Browser.tab(main), "http://example.org/");
        Browser.menu(main, 5);
        first.pause().stop().destroy();

        Activity_Main again = Browser.start(new Intent());
        // A new screen restores both stored tabs and shows the last one, with its desktop mode
        // kept.
        assertEquals(2, Browser.tabs(again).getCount());
        assertEquals("http://example.org/", Browser.loaded(Browser.tab(again)));
        assertTrue(Browser.tab(again).isDesktopMode());
        again.findViewById(R.id.btn_ListTab).performClick();
        // The tab list's result picks tab 0, which reopens at its last page with desktop mode off,
        // so the mode is kept per tab.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SelectTabNumber", 0));
        Host.run(100);
        assertEquals(home + "news", Browser.loaded(Browser.tab(again)));
        assertFalse(Browser.tab(again).isDesktopMode());

        // An ACTION_VIEW intent adds a third tab loading the intent's data URL.
        Activity_Main viewed = Browser.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")));
        assertEquals(3, Browser.tabs(viewed).getCount());
        assertEquals("https://example.com/news", Browser.loaded(Browser.tab(viewed)));
    }

    @Test
    public void addressBarLoadsUrlsSearchesWordsAndCompletesStoredAddresses() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        Browser.go(main, "example.org");
        assertEquals("http://example.org", Browser.loaded(Browser.tab(main)));
        Browser.finish(Browser.tab(main), "http://example.org/");
        Browser.go(main, "tom & jerry");
        String search = app.getResources().getStringArray(R.array.SB_EngineQuery)[xkMan.engine];
        // "tom & jerry" is treated as a search: spaces become %20 and & becomes %26 inside the
        // engine's query format.
        assertEquals(String.format(search, "tom%20%26%20jerry"), Browser.loaded(Browser.tab(main)));

        AutoCompleteTextView bar = main.findViewById(R.id.autoTv_URL);
        bar.setText("ample");
        // The stored address example.org contains "ample", and after Host.run(300) it is the only
        // suggestion.
        Host.run(300);
        ListAdapter suggestions = bar.getAdapter();
        assertEquals(1, suggestions.getCount());
        View row = suggestions.getView(0, null, new ListView(main));
        assertEquals("example.org", ((TextView) row.findViewById(R.id.tv_Title)).getText().toString());
        bar.setText("");
        // The bar is cleared first, which shows that the row's add button writes the row's address
        // back into it.
        row.findViewById(R.id.btn_UrlAdd).performClick();
        Host.run(100);
        assertEquals("example.org", bar.getText().toString());
    }

    /** Started from a home-screen shortcut: its page opens in a new tab, and later resumes run as any other. */
    @Test
    public void shortcutOpensItsPageAndLaterResumesRunAsUsual() throws Exception {
        Browser.fresh(false, true);
        xkMan.blockXUcc = true; // as the app reads the video filter at its start
        // A shortcut start with CreateTab opens its URL in a new tab, giving two tabs.
        ActivityController<Activity_Main> controller = Browser.launch(new Intent("AddShortCut").putExtra("CreateTab", true).putExtra("URL", "http://example.org/news"));
        Activity_Main main = controller.get();
        assertEquals(2, Browser.tabs(main).getCount());
        int reloads = shadowOf(Browser.tab(main).getView()).getReloadInvocations();
        controller.pause().resume();
        // The following pause and resume reloads the current tab exactly once.
        assertEquals(reloads + 1, shadowOf(Browser.tab(main).getView()).getReloadInvocations());
    }

    /** Every tab closed by a tab list over a second browser screen: this one goes on without a tab and opens a new one. */
    @Test
    public void screenWithNoTabLeftGoesOnAndOpensANewOne() throws Exception {
        Browser.fresh(false, false);
        ActivityController<Activity_Main> controller = Browser.launch(new Intent());
        Activity_Main main = controller.get();
        // Closes every tab while the screen keeps running; the pause and resume that follow must
        // cope with no tab.
        main.sendBroadcast(new Intent("DeleteAll"));
        Host.run(100);
        controller.pause().resume();
        // Focus moves to the page body first, so the address bar receives a real focus change
        // next.
        main.findViewById(R.id.vp_Body).requestFocus();
        main.findViewById(R.id.autoTv_URL).requestFocus(); // the user taps the address bar
        Browser.menu(main, 0);
        assertEquals(1, Browser.tabs(main).getCount());
        // Menu 0 then leaves exactly one tab, loading the engine's URL.
        assertEquals(xkMan.engineUrl, Browser.loaded(Browser.tab(main)));
    }

    /** The tab's back/forward list, stored on every pause, comes back once when the tab is picked again. */
    @Test
    public void backListKeptOnceThroughPausesAndTabSwitch() throws Exception {
        Browser.fresh(false, false);
        ActivityController<Activity_Main> controller = Browser.launch(new Intent());
        Activity_Main main = controller.get();
        Browser.finish(Browser.tab(main), xkMan.engineUrl);
        Browser.go(main, "example.org/one");
        // Two finished loads give tab 0 a two-entry history: the engine URL and example.org/one.
        Browser.finish(Browser.tab(main), "http://example.org/one");
        controller.pause().resume(); // settings opened and closed
        main.findViewById(R.id.btn_ListTab).performClick();
        controller.pause();
        // The result arrives while the screen is paused, between pause and resume, as with a real
        // tab list.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SelectTabNumber", 0));
        controller.resume();
        Host.run(100);
        // Still two entries: although the list is stored on every pause, it is restored once, and
        // nothing lies ahead of the current page.
        assertEquals(2, Browser.tab(main).GetBackList().size());
        assertFalse(Browser.tab(main).CanGoForward());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a device's own bitmap decoding, as the shortcut icon takes it
    public void moreMenuEntriesDoWhatTheyName() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        Browser.go(main, "m.example.org/news");
        // A 16×16 page icon is delivered to the tab's chrome client before the load finishes.
        shadowOf(Browser.tab(main).getView()).getWebChromeClient().onReceivedIcon(Browser.tab(main).getView(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        Browser.finish(Browser.tab(main), "http://m.example.org/news");

        Browser.menu(main, 0);
        assertEquals(2, Browser.tabs(main).getCount());
        assertEquals(xkMan.engineUrl, Browser.loaded(Browser.tab(main)));
        main.findViewById(R.id.btn_ListTab).performClick();
        // Back on tab 0, so the entries below act on the m.example.org page.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SelectTabNumber", 0));
        Host.run(100);

        Browser.menu(main, 1);
        Intent bookmarks = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Tabs.class.getName(), bookmarks.getComponent().getClassName());
        // Menu 1 passes the current tab number 0 and the page URL to Activity_Tabs.
        assertEquals(0, bookmarks.getIntExtra("SelectTabNumber", -1));
        assertEquals("http://m.example.org/news", bookmarks.getStringExtra("URL"));
        Browser.menu(main, 2);
        // Menu 2 starts a screen with SelectTabNumber 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("SelectTabNumber", -1));

        Browser.menu(main, 3);
        // Menu 3's started intent wraps, in EXTRA_INTENT, an ACTION_SEND carrying the page URL as
        // text.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://m.example.org/news", share.getStringExtra(Intent.EXTRA_TEXT));

        Browser.menu(main, 4);
        // Menu 4 sends the launcher's install-shortcut broadcast, read here as the latest
        // broadcast.
        Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("http://m.example.org/news", shortcut.getStringExtra("URL"));
        // The shortcut targets Activity_Main and carries the page URL in its URL extra.
        assertEquals(Activity_Main.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap); // the page's history thumbnail

        Browser.menu(main, 5);
        assertTrue(Browser.tab(main).isDesktopMode());
        assertTrue(Browser.tab(main).getView().getSettings().getUserAgentString().contains("Firefox"));
        assertEquals("http://example.org/news", Browser.loaded(Browser.tab(main)));
        Browser.menu(main, 5);
        // A second menu 5 turns desktop mode off again.
        assertFalse(Browser.tab(main).isDesktopMode());

        Browser.menu(main, 6);
        assertEquals(Activity_Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitSignalClosesEveryBrowserScreen() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        Browser.menu(main, 6);
        // The settings screen started by menu 6.
        Activity setting = Host.next();
        xkMan.ExitSendBroadcast();
        Host.run(100);
        // After the exit broadcast and Host.run, the browser screen and the settings screen opened
        // from it are both finishing.
        assertTrue(main.isFinishing());
        assertTrue(setting.isFinishing());
    }

    /** Long-presses the page where the hit test finds extra, and taps the context menu entry with that title. */
    private static void longPress(Activity_Main main, int hitType, String extra, int title) {
        WebView view = Browser.tab(main).getView();
        // The hit test result is set before showContextMenu, so the menu is built for that link or
        // image.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(hitType, extra));
        view.showContextMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their title string, so menu order does not matter; each match
            // is clicked.
            if (((MenuItem) items.getItem(i)).getTitle().equals(main.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        Host.run(100);
    }

    @Test
    public void longPressMenuOpensAndCopiesLinksAndSavesImages() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        Browser.go(main, "example.org");
        Browser.finish(Browser.tab(main), "http://example.org/");

        longPress(main, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/story", R.string.SB_OpenMenu_CopyLink);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the link URL on the clipboard as the first item.
        assertEquals("https://example.org/story", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(main, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/story", R.string.SB_OpenMenu_NOpenLink);
        assertEquals(2, Browser.tabs(main).getCount());
        // Open in new tab adds a second tab loading the link.
        assertEquals("https://example.org/story", Browser.loaded(Browser.tab(main)));

        longPress(main, WebView.HitTestResult.IMAGE_TYPE, "https://example.org/img/cat%201.png", R.string.SB_OpenMenu_SaveImage);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The file name is the last path segment, percent-decoded: "cat%201.png" becomes "cat
        // 1.png".
        assertEquals("cat 1.png", shadowOf(downloads.getRequest(0)).getTitle().toString());
        longPress(main, WebView.HitTestResult.IMAGE_TYPE, "https://example.org/?img=7", R.string.SB_OpenMenu_SaveImage);
        // A URL whose path names no file, such as /?img=7, is saved as downloadfile.bin.
        assertEquals("downloadfile.bin", shadowOf(downloads.getRequest(1)).getTitle().toString());
        longPress(main, WebView.HitTestResult.IMAGE_TYPE, "https://example.org/img/100%25.png", R.string.SB_OpenMenu_SaveImage);
        // Decoding happens once: "100%25.png" gives "100%.png".
        assertEquals("100%.png", shadowOf(downloads.getRequest(2)).getTitle().toString());
        // The latest toast is the download-start message.
        assertEquals(main.getString(R.string.SB_DownloadStart), ShadowToast.getTextOfLatestToast());
    }
}
