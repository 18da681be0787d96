/*
 * Drives Activity_Block through the requests xkMan.ShowBlockActivity makes. App blocks (1000) show
 * the app's label. Video blocks (2000, 2001) show the file name and offer a delete that hides the
 * button only on success. Site blocks (3000) show the URL, and closing them depends on the package
 * they came from. Dialog and toast work is posted to the main looper, so idle() runs it before the
 * checks.
 */
package com.zenrarex.xkguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.xkMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity_BlockTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the content line the block screen shows.
     */
    private static String text(Activity block) {
        return ((TextView) block.findViewById(R.id.txtBlockContent)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheBlockedAppVideoOrSiteAndClosingGoesHome() throws Exception {
        // The package is installed with a label, so the screen must show that label rather than
        // the package name.
        Host.install("com.example.game", "게임");
        xkMan.ShowBlockActivity(1000, "com.example.game");
        Activity block = Host.next();
        assertEquals("게임", text(block));
        assertNotNull(((ImageView) block.findViewById(R.id.imgBlock)).getDrawable());

        // A real file, so the delete path has something to remove.
        File video = new File(app.getFilesDir(), "clip.mp4");
        assertTrue(video.createNewFile());
        xkMan.ShowBlockActivity(2000, video.getPath());
        block = Host.next();
        assertEquals("clip.mp4", text(block));
        block.findViewById(R.id.btnDel).performClick();
        // In this dialog the negative button is the one that goes ahead with the delete, as the
        // file's removal below shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        idle();
        assertFalse(video.exists());
        assertEquals(app.getString(R.string.BlockMovie_DeleteSuccess), Host.toast());
        // After a successful delete the button is hidden so it can't be pressed again.
        assertEquals(View.GONE, block.findViewById(R.id.btnDel).getVisibility());

        // The site was reported from this app's own package, so closing finishes at once and goes
        // home.
        xkMan.ShowBlockActivity(3000, "http://adult.example/", app.getPackageName());
        block = Host.next();
        assertEquals("http://adult.example/", text(block));
        block.findViewById(R.id.btnClose).performClick();
        assertTrue(block.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // Only the last started service is the clear request; earlier ones may come from other
        // calls.
        Intent clear = services.get(services.size() - 1);
        assertEquals(ServiceClass.class.getName(), clear.getComponent().getClassName());
        assertEquals("ACTION_CLEAR_LAST_SITE_URL", clear.getAction());
    }

    @Test
    public void siteBlockClosesOnlyAfterTheBrowserIsKilled() throws Exception {
        // Reported from another browser package, so the first close is refused with a toast.
        xkMan.ShowBlockActivity(3000, "http://adult.example/", "com.example.browser");
        Activity block = Host.next();
        block.findViewById(R.id.btnClose).performClick();
        idle();
        assertFalse(block.isFinishing());
        assertEquals(app.getString(R.string.Block_Try_ExitBrowser), Host.toast());

        // After 2.5 s of real time the second close finishes the activity.
        Thread.sleep(2500);
        block.findViewById(R.id.btnClose).performClick();
        assertTrue(block.isFinishing());
    }

    @Test
    public void requestWithoutContentOrPackageShowsAnEmptyPage() throws Exception {
        // Only the type is given; with no content the text is empty and a video block still shows
        // the delete button.
        Activity block = Host.launch(new Intent(app, Activity_Block.class).putExtra("BlockType", 2000));
        assertEquals("", text(block));
        assertEquals(View.VISIBLE, block.findViewById(R.id.btnDel).getVisibility());
    }

    @Test
    public void failedDeleteKeepsTheDeleteButton() throws Exception {
        // The file is never created, so the delete fails and the button must stay visible.
        xkMan.ShowBlockActivity(2001, new File(app.getFilesDir(), "gone.mp4").getPath());
        Activity block = Host.next();
        block.findViewById(R.id.btnDel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        idle();
        assertEquals(app.getString(R.string.BlockMovie_DeleteFail), Host.toast());
        assertEquals(View.VISIBLE, block.findViewById(R.id.btnDel).getVisibility());
    }
}
