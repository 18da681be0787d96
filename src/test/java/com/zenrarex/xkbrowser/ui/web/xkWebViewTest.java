/*
 * Types addresses into the browser's tab and checks where each one ends up after the filter
 * answers. A blocked adult site or video is replaced by the filter's block page and logged, an
 * ordinary video loads as typed, and with both switches off nothing is blocked. Finished pages are
 * stored in history and autocomplete, and block pages stay out of both. A page reached without
 * loadUrl is still checked, and the check ends in the guard's block screen.
 */
package com.zenrarex.xkbrowser.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.zenrarex.xkbrowser.ui.Activity_Main;
import com.zenrarex.xkbrowser.ui.Browser;
import com.zenrarex.xkbrowser.ui.ListItem_WebTab;
import com.zenrarex.xkbrowser.xkSafeFileMan;
import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.Common;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.ui.Activity_Block;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Page loading through the site and video filter (the filter server from stubs/); history, autocomplete and the guard's
 * site check of finished pages.
 */
@RunWith(RobolectricTestRunner.class)
public class xkWebViewTest {
    /**
     * The page shown in place of a blocked site.
     */
    private static final String SITE_BLOCK = "http://block.filterservice.example/block";
    /**
     * The start of the page shown in place of a blocked video; checks use startsWith because more
     * follows it.
     */
    private static final String UCC_BLOCK = "http://block.filterservice.example/safe_ucc.php";

    @Test
    public void filterBlocksAdultSiteAndVideoAndLoadsTheRest() throws Exception {
        Browser.fresh(true, true);
        Activity_Main main = Browser.start(new Intent());
        ListItem_WebTab tab = Browser.tab(main);

        Browser.go(main, "adult.example/gallery");
        assertEquals(SITE_BLOCK, Browser.loaded(tab));
        List<Common.XSiteLogData> sites = xkDBMan.GetBlockSiteLogData(20);
        assertEquals(1, sites.size());
        assertEquals("http://adult.example/gallery", sites.get(0).siteLogUrl);

        Browser.go(main, "https://www.youtube.com/watch?v=adultexample1");
        // An adult video on a video site is blocked by the video check, not the site check, and it
        // is logged in its own table.
        assertTrue(Browser.loaded(tab).startsWith(UCC_BLOCK));
        List<Common.XUccLogData> videos = xkDBMan.GetBlockUccLogData(20);
        assertEquals(1, videos.size());
        assertEquals("https://www.youtube.com/watch?v=adultexample1", videos.get(0).uccLogUrl);

        Browser.go(main, "https://www.youtube.com/watch?v=cooking");
        assertEquals("https://www.youtube.com/watch?v=cooking", Browser.loaded(tab));

        // With both switches off, the same site loads as typed, and the site log keeps its single
        // entry.
        xkInfo.SetBlockXSite(false);
        xkInfo.SetBlockXUcc(false);
        Browser.go(main, "adult.example");
        assertEquals("http://adult.example", Browser.loaded(tab));
        assertEquals(1, xkDBMan.GetBlockSiteLogData(20).size());
    }

    @Test
    public void finishedPagesGoToHistoryAutocompleteAndSiteCheckButBlockPagesStayOut() throws Exception {
        Browser.fresh(true, false);
        Activity_Main main = Browser.start(new Intent());
        ListItem_WebTab tab = Browser.tab(main);
        Browser.go(main, "example.org/news");
        // Here the test plays the WebView's part by handing over a favicon, since no real download
        // happens under Robolectric.
        shadowOf(tab.getView()).getWebChromeClient().onReceivedIcon(tab.getView(), Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        Browser.finish(tab, "http://example.org/news");
        Browser.go(main, "adult.example");
        // The block page finishing as well must add nothing, which is why history holds one entry
        // below.
        Browser.finish(tab, SITE_BLOCK);

        List<xkStruct.HistoryData> history = xkDBMan.SelectAllHistory();
        assertEquals(1, history.size());
        assertEquals("http://example.org/news", history.get(0).url); // the URL column
        assertNotNull(xkSafeFileMan.GetHisItem("http://example.org/news"));
        // Autocomplete keeps the host alone, not the full page URL.
        assertEquals("example.org", xkDBMan.SelectAutoURL("example.org").get(0).url);

        // a link inside a page leads to an adult site without loadUrl: the finished page is checked too
        Browser.finish(tab, "http://adult.example/photos");
        Intent block = null;
        // The block screen comes from another thread's check, so the loop turns the looper in 50
        // ms steps for up to 10 s until an activity starts.
        for (int t = 0; t < 10000 && block == null; t += 50) {
            Host.run(50);
            block = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Activity_Block.class.getName(), block.getComponent().getClassName());
        // The extra is read with a default of 0, so a missing BlockType fails the check instead of
        // passing.
        assertEquals(3000, block.getIntExtra("BlockType", 0));
    }
}
