/*
 * Fills the block log tables of the xkDBMan database directly and checks what Activity_Report
 * lists for each of its four menus: sites, apps, videos and UCC addresses. Each menu click loads
 * its table into lv_report newest first, twenty rows at a time, and scrolling to the last row
 * loads the next page until the table runs out. Opening the site list also deletes logs past the
 * keep period. An empty table hides the report layout and shows the menu's empty text. Each test
 * gets a fresh report screen from setUp.
 */
package com.zenrarex.xkguard.ui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class Activity_ReportTest {
    private Activity_Report report;

    @Before
    public void setUp() {
        report = Robolectric.buildActivity(Activity_Report.class).setup().get();
    }

    /**
     * Returns now minus amount units of field in the yyyy-MM-dd HH:mm:ss form stored in the Date
     * columns; ago(Calendar.MINUTE, 1) is one minute before now.
     */
    private static String ago(int field, int amount) {
        Calendar time = Calendar.getInstance();
        time.add(field, -amount);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time.getTime());
    }

    /**
     * Arguments alternate between column name and value, so they must come in pairs.
     */
    private static void insert(String table, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        SQLiteDatabase db = xkDBMan.dbManager.getWritableDatabase();
        db.insertOrThrow(table, null, values);
        db.close();
    }

    private ListView open(int menuId) {
        report.findViewById(menuId).performClick();
        // Idles the main looper so the list loaded by the click is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return report.findViewById(R.id.lv_report);
    }

    private static String text(ListView list, int position, int viewId) {
        // Builds the row straight from the adapter, so rows can be read without being laid out on
        // screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private static void scrollToEnd(ListView list) {
        // Selecting the last row is what makes the screen load its next page, and idling lets that
        // load finish.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void siteListShowsNewestFirstTwentyAtATimeAndPrunesOldLogs() {
        // Index 0 is unused so that dates[i] belongs to entry i, which is i minutes old; entry 1
        // is the newest.
        String[] dates = new String[46];
        for (int i = 1; i <= 45; i++) {
            dates[i] = ago(Calendar.MINUTE, i);
            insert("BlockSiteLog", "Hash", "h" + i, "Url", "http://site" + i + ".example/", "Date", dates[i]);
        }
        // A four-month-old log that opening the site list is expected to prune.
        insert("BlockSiteLog", "Hash", "old", "Url", "http://old.example/", "Date", ago(Calendar.MONTH, 4));

        ListView list = open(R.id.iv_report_xsite);
        assertEquals(report.getString(R.string.Report_BlockSite_Title), ((TextView) report.findViewById(R.id.tv_Title)).getText().toString());
        SQLiteDatabase db = xkDBMan.dbManager.getReadableDatabase();
        // 46 rows were inserted and 45 remain, so only the old one was removed.
        assertEquals(45, DatabaseUtils.queryNumEntries(db, "BlockSiteLog"));
        db.close();

        assertEquals(20, list.getCount());
        assertEquals("http://site1.example/", text(list, 0, R.id.tv_LabelName));
        // Site rows use the last-block-time prefix; app and video rows use the block-time prefix,
        // and UCC rows the last-block-time one.
        assertEquals(report.getString(R.string.Report_LastBlockTime) + dates[1], text(list, 0, R.id.tv_Time));

        scrollToEnd(list);
        // Pages of 20 give 20, then 40, then the 5 left make 45, and a further scroll adds
        // nothing.
        assertEquals(40, list.getCount());
        assertEquals("http://site21.example/", text(list, 20, R.id.tv_LabelName));

        scrollToEnd(list);
        assertEquals(45, list.getCount());
        assertEquals("http://site45.example/", text(list, 44, R.id.tv_LabelName));

        scrollToEnd(list);
        assertEquals(45, list.getCount());
    }

    @Test
    public void appVideoAndUccListsShowTheirOwnColumns() {
        String date = ago(Calendar.HOUR, 1);
        // The game is installed through Host so the app row has an icon to load.
        Host.install("com.example.game", "게임");
        insert("BlockAppLog", "Hash", "a", "PackageName", "com.example.game", "LabelName", "게임", "Date", date);
        insert("BlockMovieLog", "Hash", "m", "Path", "/sdcard/Movies/clip.mp4", "PackageName", "p", "LabelName", "l", "Date", date);
        insert("BlockUccLog", "OriUrl", "https://ucc.example/v/1", "Date", date);

        ListView list = open(R.id.iv_report_xapp);
        assertEquals("게임", text(list, 0, R.id.tv_LabelName));
        assertEquals(report.getString(R.string.Report_BlockTime) + date, text(list, 0, R.id.tv_Time));
        // The icon comes after the text, so 500 ms are run before checking the image of the first
        // visible row.
        Host.run(500);
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.iv_Icon)).getDrawable());
        // Back returns from the list to the menu before the next menu is opened.
        report.findViewById(R.id.iv_back).performClick();

        list = open(R.id.iv_report_xmovie);
        // Video rows show the file name taken from Path, not the stored label.
        assertEquals("clip.mp4", text(list, 0, R.id.tv_LabelName));
        assertEquals(report.getString(R.string.Report_BlockTime) + date, text(list, 0, R.id.tv_Time));
        report.findViewById(R.id.iv_back).performClick();

        list = open(R.id.iv_report_xucc);
        assertEquals("https://ucc.example/v/1", text(list, 0, R.id.tv_LabelName));
        assertEquals(report.getString(R.string.Report_LastBlockTime) + date, text(list, 0, R.id.tv_Time));
    }

    @Test
    public void appVideoAndUccListsPageWithoutRepeats() {
        for (int i = 1; i <= 45; i++) {
            String date = ago(Calendar.MINUTE, i);
            insert("BlockAppLog", "Hash", "a" + i, "PackageName", "p" + i, "LabelName", "app" + i, "Date", date);
            insert("BlockMovieLog", "Hash", "m" + i, "Path", "/v/clip" + i + ".mp4", "PackageName", "p", "LabelName", "l", "Date", date);
            insert("BlockUccLog", "OriUrl", "https://ucc.example/v/" + i, "Date", date);
        }
        int[] menus = {R.id.iv_report_xapp, R.id.iv_report_xmovie, R.id.iv_report_xucc};
        String[] last = {"app45", "clip45.mp4", "https://ucc.example/v/45"};
        // Each table's 45 rows must page 20, then 40, then 45, with entry 45 last, so no page
        // repeats or skips a row.
        for (int m = 0; m < menus.length; m++) {
            ListView list = open(menus[m]);
            scrollToEnd(list);
            assertEquals(40, list.getCount());
            scrollToEnd(list);
            assertEquals(45, list.getCount());
            assertEquals(last[m], text(list, 44, R.id.tv_LabelName));
            report.findViewById(R.id.iv_back).performClick();
        }
    }

    @Test
    public void emptyListShowsItsEmptyText() {
        ListView list = open(R.id.iv_report_xsite);
        // With no rows inserted, the report layout is hidden and tv_Info2 shows the site menu's
        // empty text.
        assertEquals(View.GONE, report.findViewById(R.id.layout_report).getVisibility());
        assertEquals(report.getString(R.string.Report_Empty_XSiteInfo), ((TextView) report.findViewById(R.id.tv_Info2)).getText().toString());
        assertEquals(0, list.getCount());
    }
}
