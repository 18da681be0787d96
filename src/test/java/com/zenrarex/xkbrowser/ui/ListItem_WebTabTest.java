/*
 * Robolectric tests that drive Activity_Main through the Browser helper. Each test resets the app
 * with Browser.fresh, starts the main screen and stands in for the WebView with Browser.finish
 * after each navigation, because Robolectric loads no page. The asserts read the last URL the
 * tab's WebView was asked to load. The tests cover back and forward, downloads handed to
 * DownloadManager, an address that arrives before the first layout, and intent: links.
 */
package com.zenrarex.xkbrowser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** A tab's own back/forward list, its loads, downloads and app links. */
@RunWith(RobolectricTestRunner.class)
public class ListItem_WebTabTest {
    @Test
    public void backAndForwardFollowTheTabsOwnList() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        ListItem_WebTab tab = Browser.tab(main);
        // The engine home page is reported finished first, so it becomes the bottom of the tab's
        // list. The back steps below end on it.
        Browser.finish(tab, xkMan.engineUrl);
        Browser.go(main, "example.org");
        Browser.finish(tab, "http://example.org/");
        Browser.go(main, "example.com");
        Browser.finish(tab, "http://example.com/");

        // Menu entry -2 taps the back part of the menu's first row. Each move is followed by
        // finish, as a real WebView would report the page, so the next move starts from a settled
        // list.
        Browser.menu(main, -2);
        assertEquals("http://example.org/", Browser.loaded(tab));
        Browser.finish(tab, "http://example.org/");
        main.onBackPressed();
        assertEquals(xkMan.engineUrl, Browser.loaded(tab));
        Browser.finish(tab, xkMan.engineUrl);
        // From the bottom entry there is nothing further back. Forward then returns to
        // example.org, and example.com still lies ahead of it.
        assertFalse(tab.CanGoBack());
        Browser.menu(main, -1);
        assertEquals("http://example.org/", Browser.loaded(tab));
        Browser.finish(tab, "http://example.org/");
        assertTrue(tab.CanGoForward());

        // One back returns to the engine page. A second back, with nothing behind it, ends the
        // activity instead of navigating.
        main.onBackPressed();
        Browser.finish(tab, xkMan.engineUrl);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManagerUnderItsFileName() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        ListItem_WebTab tab = Browser.tab(main);
        // The filename in the Content-Disposition header is percent-encoded. The request's title
        // must be that name decoded, while the request URI keeps the URL exactly as given, encoded
        // query included.
        shadowOf(tab.getView()).getDownloadListener().onDownloadStart("https://example.org/?id=7&x=%EB%B3%B4",
                "UA", "attachment; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C.pdf\"", "application/pdf", 1000);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("보고서.pdf", shadowOf(request).getTitle().toString());
        assertEquals("https://example.org/?id=7&x=%EB%B3%B4", shadowOf(request).getUri().toString());
        assertEquals(main.getString(R.string.SB_DownloadStart), ShadowToast.getTextOfLatestToast());
        // With no Content-Disposition the name comes from the URL's last path segment. It is
        // decoded once only, so %25 becomes % and %20 a space.
        shadowOf(tab.getView()).getDownloadListener().onDownloadStart("https://example.org/files/50%25%20off.pdf", "UA", null, "application/pdf", 1000);
        assertEquals("50% off.pdf", shadowOf(downloads.getRequest(1)).getTitle().toString());

        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Lets the download receiver run before the toast is read.
        Host.run(100);
        assertEquals(main.getString(R.string.SB_DownloadComplete), ShadowToast.getTextOfLatestToast());
    }

    /** A bookmark picked while the system had closed the browser comes back to it before its first layout. */
    @Test
    public void addressHandedInBeforeTheFirstLayoutLoads() throws Exception {
        Browser.fresh(false, false);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), Activity_Main.class.getName());
        // The activity is taken only as far as start, so the result below arrives while the screen
        // has no layout yet.
        ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class, intent).create().start();
        shadowOf(controller.get()).callOnActivityResult(200, Activity.RESULT_OK, new Intent().putExtra("URL", "https://a.example/"));
        // Only now does the first layout happen. The address delivered earlier must still be
        // loaded into the current tab.
        controller.postCreate(null).resume().visible();
        Host.run(100);
        assertEquals("https://a.example/", Browser.loaded(Browser.tab(controller.get())));
    }

    @Test
    public void intentLinkOpensAnAppAsABrowsableLink() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        WebView view = Browser.tab(main).getView();
        // shouldOverrideUrlLoading must return true for the intent: URL. The started activity
        // takes its package from the URI's package= part and carries the BROWSABLE category.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.scanner", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
