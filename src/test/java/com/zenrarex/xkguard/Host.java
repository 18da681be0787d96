package com.zenrarex.xkguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.zenrarex.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The host's part under Robolectric: the server stand-in, the main looper, and starting the activities the app asks for. */
public final class Host {
    private static StubServer server;

    private Host() {
    }

    /** Starts the server stand-in once, on a free localhost port, and points the app's base URLs at it. */
    public static StubServer server() throws Exception {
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

    /** Hands each intent the app has sent to startService meanwhile to the running service, as Android would. */
    public static void deliver(ServiceController<? extends Service> service) {
        int count = 0;
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            service.get().onStartCommand(intent, 0, ++count);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The windows the app shows over other apps (activities' own windows left out), oldest first. */
    public static List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }
}
