package com.zenrarex.xkbrowser.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Objects;

/** The browser screen driven as a user would, and the WebView's own part played where Robolectric loads no page. */
public final class Browser {
    private Browser() {
    }

    /** A new user's browser (each test has its own app data) with the site and video filters as given. */
    public static void fresh(boolean siteFilter, boolean uccFilter) throws Exception {
        Host.server();
        xkInfo.SetBlockXSite(siteFilter);
        xkInfo.SetBlockXUcc(uccFilter);
    }

    /** Starts the browser as Android would, with the intent's action and data (none for the launcher). */
    public static Activity_Main start(Intent intent) {
        return launch(intent).get();
    }

    public static ActivityController<Activity_Main> launch(Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), Activity_Main.class.getName());
        ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class, intent).setup();
        Host.run(100);
        return controller;
    }

    public static Layout_WebBody tabs(Activity_Main main) {
        return (Layout_WebBody) ((ViewPager) main.findViewById(R.id.vp_Body)).getAdapter();
    }

    public static ListItem_WebTab tab(Activity_Main main) {
        return tabs(main).getView(((ViewPager) main.findViewById(R.id.vp_Body)).getCurrentItem());
    }

    /** Types text into the address bar and presses the keyboard's Go key; waits until a page loads (the filter's answer). */
    public static void go(Activity_Main main, String text) {
        String before = loaded(tab(main));
        TextView bar = main.findViewById(R.id.autoTv_URL);
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        for (int t = 0; t < 10000 && Objects.equals(before, loaded(tab(main))); t += 50) {
            Host.run(50);
        }
    }

    /** Opens the more menu and taps an entry: -2 back, -1 forward, 0.. the rows of SB_Main_MenuList. */
    public static void menu(Activity_Main main, int entry) {
        main.findViewById(R.id.btn_moreMenu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.lv_Popup);
        View row = list.getAdapter().getView(Math.max(entry, 0), null, list);
        int part = entry == -2 ? R.id.ll_leftView : entry == -1 ? R.id.ll_rightView : entry == 0 ? R.id.ll_botView : View.NO_ID;
        (part == View.NO_ID ? row : row.findViewById(part)).performClick();
        Host.run(100);
    }

    /** Hands the result of done, a screen main started for one, back to main as Android does when it finishes. */
    public static void returnTo(Activity_Main main, Activity done) {
        shadowOf(main).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Host.run(100);
    }

    public static String loaded(ListItem_WebTab tab) {
        return shadowOf(tab.getView()).getLastLoadedUrl();
    }

    /** The WebView's part: the page at url started and finished loading. */
    public static void finish(ListItem_WebTab tab, String url) {
        WebView view = tab.getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Host.run(400);
    }
}
