package com.zenrarex.xkguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import com.zenrarex.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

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
        if (ActivityGroup.class.isAssignableFrom(cls)) {
            // LocalActivityManager starts the children through ActivityThread, which needs its system context;
            // Robolectric's package manager can't answer the SDK-sandbox check made on the way.
            ActivityThread.currentActivityThread().getSystemContext();
            FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
            flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
            ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        }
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

    /** The activity a tab host shows, its getParent() answering the host as on a device (Robolectric's answers null). */
    public static Activity child(ActivityGroup group) {
        Activity child = group.getCurrentActivity();
        shadowOf(child).setParent(group);
        return child;
    }

    /*
     * Robolectric's own shadows of these classes start no tab content. Named in robolectric.properties, these empty
     * ones let Android's code run, so a TabActivity starts its tabs' activities as Android would.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
