/*
 * Hands the app's chrome client, taken from a tab's WebView, each prompt a page can raise, and
 * checks how it answers. Geolocation goes through a dialog, a JS alert is confirmed at once, and
 * storage quotas are raised. A file request opens a content chooser whose result comes back to the
 * page, and a full-screen video turns the screen to landscape until Back restores the tab. The
 * prompts run in order on one activity and one tab, so each check sees the state the earlier ones
 * left.
 */
package com.zenrarex.xkbrowser.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.zenrarex.xkbrowser.ui.Activity_Main;
import com.zenrarex.xkbrowser.ui.Browser;
import com.zenrarex.xkbrowser.ui.ListItem_WebTab;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's prompts as the WebView hands them to the chrome client: location, JS alert, storage quotas, file upload, full-screen video. */
@RunWith(RobolectricTestRunner.class)
public class xkChromClientTest {
    @Test
    public void promptsAnswer() throws Exception {
        Browser.fresh(false, false);
        Activity_Main main = Browser.start(new Intent());
        ListItem_WebTab tab = Browser.tab(main);
        Browser.go(main, "example.org/map");
        // The client comes from Robolectric's shadow of the tab's WebView, so these calls reach
        // the app's own client without any page running.
        WebChromeClient chrome = shadowOf(tab.getView()).getWebChromeClient();

        // Holds the origin, allow and retain values the callback gets; it is an array so that the
        // anonymous class can write into it.
        final Object[] location = new Object[3];
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example.net/", new GeolocationPermissions.Callback() { // a map framed in the page
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                location[0] = origin;
                location[1] = allow;
                location[2] = retain;
            }
        });
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("maps.example.net"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Host.run turns the main looper for about 50 ms, so an answer the click posts reaches the
        // callback before the checks.
        Host.run(50);
        assertEquals("https://maps.example.net/", location[0]);
        // The positive button must both grant the location and ask the WebView to retain that
        // grant.
        assertEquals(true, location[1]);
        assertEquals(true, location[2]);

        final boolean[] confirmed = { false };
        // A true return means the client handled the alert itself, and the receiver must have been
        // completed with a confirmed result.
        assertTrue(chrome.onJsAlert(tab.getView(), "http://example.org/map", "hello", new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = result.getResult();
            }
        })));
        assertTrue(confirmed[0]);

        final long[] quota = new long[2];
        // The new database quota must at least cover the estimated 50000 bytes, starting from a
        // quota of 0.
        chrome.onExceededDatabaseQuota("http://example.org/map", "places", 0, 50000, 0, q -> quota[0] = q);
        // Here 3000000 bytes are required on top of a 1000000 quota, so the new quota must reach
        // at least 4000000.
        chrome.onReachedMaxAppCacheSize(3000000, 1000000, q -> quota[1] = q);
        assertTrue(quota[0] >= 50000);
        assertTrue(quota[1] >= 1000000 + 3000000);

        final Uri[][] chosen = new Uri[1][];
        // The params are null, so the client has to build its request without them, and it must
        // return true to keep the callback.
        assertTrue(chrome.onShowFileChooser(tab.getView(), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null));
        Host.run(100);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The started intent is a chooser that wraps an ACTION_GET_CONTENT request in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picked file comes back as the activity's result, and its data URI must reach the
        // page as the only entry of the array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/photo.jpg")));
        assertEquals(Uri.parse("content://files/photo.jpg"), chosen[0][0]);

        FrameLayout video = new FrameLayout(main);
        final boolean[] hidden = { false };
        // Showing the custom view must turn the screen to landscape, put the video in the tab's
        // videoLayout and set FLAG_FULLSCREEN on the window.
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        Host.run(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertSame(tab.findViewById(R.id.videoLayout), video.getParent());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        main.onBackPressed(); // leaves full screen only
        Host.run(100);
        // Back must not finish the activity while a video is full screen; afterwards the screen is
        // portrait, the video detached and the callback told.
        assertFalse(main.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }
}
