package com.zenrarex.xkguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebIconDatabase;

import com.zenrarex.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.time.Duration;

/** The host's part under Robolectric: the server stand-in, the main looper, and starting the activities the app asks for. */
public final class Host {
    private static StubServer server;

    private Host() {
    }

    /**
     * Starts the server stand-in once, on a free localhost port, and points the app's base URLs at it. Also gives this
     * test's external storage the Android/data folder every device has (Robolectric's starts empty).
     */
    public static StubServer server() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "android/data").mkdirs();
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("xkguard.api.url", server.getUrl());
            System.setProperty("xkguard.filter.url", server.getUrl());
        }
        return server;
    }

    /** Runs the main looper for about ms milliseconds of real and device time, so replies from other threads arrive. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the activity that intent names, as Android would. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity the app started, launched; null when it started none. */
    public static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : launch(intent);
    }

    /** Runs the looper for ms and follows every activity started meanwhile; returns the one on top. */
    public static Activity follow(Activity top, long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            run(100);
            for (Activity started = next(); started != null; started = next()) {
                top = started;
            }
        }
        return top;
    }

    /**
     * Robolectric has no WebView provider, so WebIconDatabase.getInstance() throws. On a device open() only turns on
     * favicon downloads, which reach the app through WebChromeClient.onReceivedIcon; here the tests play that part, so
     * this database does nothing. Registered in robolectric.properties.
     */
    @Implements(WebIconDatabase.class)
    public static class ShadowWebIconDatabase {
        private static final WebIconDatabase ICONS = new WebIconDatabase() {
            public void open(String path) { }
            public void close() { }
            public void removeAllIcons() { }
            public void requestIconForPageUrl(String url, IconListener listener) { }
            public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
            public void retainIconForPageUrl(String url) { }
            public void releaseIconForPageUrl(String url) { }
        };

        @Implementation
        protected static WebIconDatabase getInstance() {
            return ICONS;
        }
    }
}
