package com.zenrarex.xkbrowser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** A tab's own back/forward list and its downloads. */
@RunWith(RobolectricTestRunner.class)
public class ListItem_WebTabTest {
    @Test
    public void backAndForwardFollowTheTabsOwnList() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        ListItem_WebTab tab = Browser.tab(main);
        Browser.finish(tab, xkMan.engineUrl);
        Browser.go(main, "example.org");
        Browser.finish(tab, "http://example.org/");
        Browser.go(main, "example.com");
        Browser.finish(tab, "http://example.com/");

        Browser.menu(main, -2);
        assertEquals("http://example.org/", Browser.loaded(tab));
        Browser.finish(tab, "http://example.org/");
        main.onBackPressed();
        assertEquals(xkMan.engineUrl, Browser.loaded(tab));
        Browser.finish(tab, xkMan.engineUrl);
        assertFalse(tab.CanGoBack());
        Browser.menu(main, -1);
        assertEquals("http://example.org/", Browser.loaded(tab));
        Browser.finish(tab, "http://example.org/");
        assertTrue(tab.CanGoForward());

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
        shadowOf(tab.getView()).getDownloadListener().onDownloadStart("https://example.org/?id=7&x=%EB%B3%B4",
                "UA", "attachment; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C.pdf\"", "application/pdf", 1000);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("보고서.pdf", shadowOf(request).getTitle().toString());
        assertEquals("https://example.org/?id=7&x=%EB%B3%B4", shadowOf(request).getUri().toString());
        assertEquals(main.getString(R.string.SB_DownloadStart), ShadowToast.getTextOfLatestToast());

        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Host.run(100);
        assertEquals(main.getString(R.string.SB_DownloadComplete), ShadowToast.getTextOfLatestToast());
    }
}
