package com.zenrarex.xkguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.TabActivity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;
import android.widget.Toast;
import android.content.ContentResolver;
import android.os.Environment;
import android.webkit.WebIconDatabase;
import android.widget.TabHost;
import android.view.View;
import android.view.WindowManager;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrarex.stubserver.StubServer;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkbrowser.xkSafeFileMan;
import com.zenrarex.xk.devicemanager.xkDeviceManager;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import com.zenrarex.xk.devicemanager.AdminMan;
import com.zenrarex.xk.devicemanager.AdminReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.List;

/** The host's part under Robolectric: the server stand-in, the main looper, and starting the activities the app asks for. */
public final class Host {
    private static StubServer server;

    private Host() {
    }

    /**
     * Starts the server stand-in once, on a free localhost port, and points the app's base URLs at it. Also gives this
     * test's external storage the Android/data folder every device has (Robolectric's starts empty), lets
     * xkSafeFileMan see it again where an earlier test in this JVM ran without it, and drops the xkDeviceManager an
     * earlier test's screens made with their own context, as a new process would have none.
     */
    public static StubServer server() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "android/data").mkdirs();
        ReflectionHelpers.setStaticField(xkSafeFileMan.class, "externalStorageAvailable", true);
        ReflectionHelpers.setStaticField(xkDeviceManager.class, "instance", null);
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

    /** Reports the app's process as Android does once the user has left the app (Robolectric reports it in front). */
    public static void background() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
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

    /** The intent of the next activity the app starts, waited for up to 5 s while the looper runs. */
    public static Intent started() {
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            run(100);
        }
        throw new AssertionError("no activity started");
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

    /** The text of the toast shown last: a plain toast's text, or the message of xkToast's own view. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) toast.getView().findViewById(R.id.tv_Toast_Message)).getText().toString();
    }

    /** Installs another app on the device, with its label and a 48x48 icon. */
    public static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    /** Registers a child's phone with the server stand-in (carrier 1, the parent's e-mail) and returns its Product. */
    public static String register(String phone, String email) throws Exception {
        server();
        String body = "{\"Carrier\":1,\"PhoneNumber\":\"" + phone + "\",\"Manager\":{\"PhoneNumber\":\"01099998888\",\"Email\":\"" + email + "\",\"Optin\":\"N\"}}";
        return String.valueOf(CheckoutMan.getRetrofit().create(CheckoutRequest.class)
                .requestRegister(RequestBody.create(MediaType.parse("text/plain"), body)).execute().body().getProduct());
    }

    /** The push topics the device is subscribed to, as the messaging stand-in keeps them. */
    @SuppressWarnings("unchecked")
    public static Set<String> topics() throws Exception {
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return new HashSet<>((Set<String>) topics.get(FirebaseMessaging.getInstance()));
    }

    /**
     * Turns the app's device admin on or off, as the system's device-admin screen would, in the DevicePolicyManager
     * AdminMan asks: it keeps the first one it was given, and statics outlive each test's application here.
     */
    public static void deviceAdmin(boolean active) {
        AdminMan.Init(RuntimeEnvironment.getApplication());
        DevicePolicyManager dpm = ReflectionHelpers.getStaticField(AdminMan.class, "policyManager");
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), AdminReceiver.class);
        if (active) {
            shadowOf(dpm).setActiveAdmin(admin);
        } else {
            dpm.removeActiveAdmin(admin);
        }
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

    /**
     * Starts the protection service as ServiceClass.StartService asks Android to, and waits until its detector polls.
     */
    public static ServiceController<ServiceClass> startService() throws InterruptedException {
        ServiceClass.StartService(RuntimeEnvironment.getApplication());
        ServiceController<ServiceClass> service = Robolectric.buildService(ServiceClass.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        polling();
        return service;
    }

    /**
     * Waits until the detector thread sleeps in its loop: before that its run() has yet to raise the flag that a stop
     * clears, and a stop would not end it.
     */
    public static void polling() throws InterruptedException {
        for (int i = 0; i < 500 && ServiceClass.appDetector != null
                && ServiceClass.appDetector.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);
        }
    }

    /** The repeating alarm the app has set with that interval, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(long interval) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getIntervalMs() == interval) return alarm;
        }
        return null;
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
