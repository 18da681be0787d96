/*
 * Application class that sets up shared state when the process starts and exposes static helpers
 * that the rest of the app calls through a static Context. onCreate stores the application context
 * first, because most static methods here, including the asset copy it runs next, read that field.
 * It then loads preferences, the database, the optional service, the image cache, the engine
 * settings, the popup view manager, the package monitor and error reporting. The other members are
 * helpers: toasts posted through one Handler, task and process queries on ActivityManager, package
 * and version lookups, launcher and default-browser checks, and small URL string transforms.
 */
package com.zenrarex.xkguard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenrarex.xk.commonlib.legacy.XKeeperApplication;
import com.zenrarex.xk.commonlib.monitor.TopPackageMonitorManager;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xk.devicemanager.AdminMan;
import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.commonlib.ImageLoader;
import com.zenrarex.xk.commonlib.xkFileMan;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.Activity_Block;
import com.zenrarex.xkguard.ui.dialog.xkSafeDialog;
import com.zenrarex.xkguard.ui.xkViewManager;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The static helpers below read the static context field, so calling them before onCreate has run
 * would dereference null.
 */
public class xkMan extends XKeeperApplication {
    public static ImageLoader imageLoader;
    /**
     * Index into the R.array.SB_EngineDefaultURL string array, read from xkInfo in onCreate and
     * passed to SB_SetDefaultEngine.
     */
    public static int engine;
    public static boolean blockXUcc = true;
    public static boolean blockXSite = false;
    /**
     * Set only by SB_SetDefaultEngine, and later read by openDefaultBrowserSettings as the URL to
     * resolve.
     */
    public static String engineUrl = "";
    public static boolean isRestricted = false;
    public static boolean isNotifyEnabled = false;
    public static boolean isAutoUrlListShown = false;
    public static boolean isLocked = false;
    public static boolean isAppDetectorRunning = false;
    public static boolean isOverlayShown = false;
    public static boolean isMonitoring = false;
    public static boolean isTrialMode = false;
    public static boolean isPendingAction = false;
    public static boolean isSafeModeEnabled = false;
    public static boolean isServiceEnabled = true;
    public static boolean isFilterEnabled = false;
    public static int topLayoutHeight = 0;
    public static int screenHeight = 0;
    public static xkStruct.BookMarkUpdateData bookmarkUpdateData = new xkStruct.BookMarkUpdateData();
    /**
     * Application context assigned in onCreate, and replaceable through SetContext.
     */
    private static Context context;
    /**
     * One Toast shared by all ShowToast calls, so a new message replaces the text on screen and
     * does not queue a second toast.
     */
    private static Toast toast;
    /**
     * Kept non-null by SetExceptPackage, which turns null into the empty string.
     */
    private static String exceptPackage = "";

    /**
     * Created lazily by AddActivityStack and keyed by caller-chosen strings. The weak references
     * do not keep the activities alive.
     */
    private static HashMap<String, WeakReference<Activity>> activityStack;
    @SuppressLint("HandlerLeak")
    public static final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                String strMessage = msg.getData().getString("strMessage");
                // Defaults to LENGTH_LONG if the bundle has no duration, although ShowToast always
                // puts one in.
                int nTime = msg.getData().getInt("nTime", Toast.LENGTH_LONG);
                // The duration only takes effect when the first toast is created. Later messages
                // reuse that toast and change only its text, so they keep the first duration.
                if (toast == null)
                    toast = Toast.makeText(context, strMessage, nTime);
                else
                    toast.setText(strMessage);
                toast.show();
            }
        }
    };
    /**
     * Used with defaultHomeDelay by the GoHome overloads that take no type or delay.
     */
    private static int defaultHomeType = 2;
    private static long defaultHomeDelay = 500;
    /**
     * Loaded once in onCreate and handed out through getGlobalFont. It is null until onCreate
     * runs.
     */
    private Typeface globalFont = null;// 전역 글꼴
    private TopPackageMonitorManager topPackageMonitorManager = null;

    /**
     * Copies each of the two asset files into the data directory only when no file exists at that
     * path. An existing copy is never overwritten. On IOException the partial copy is deleted, so
     * the next start copies again.
     */
    public static void CheckETRIFiles() {
        String modelFilePath = xkFileMan.GetDataFilePath("zenrarex.model");
        File modelFile = new File(modelFilePath);
        if (!modelFile.isFile()) {
            try {
                InputStream is = GetContext().getAssets().open("zenrarex.model");
                // The buffer is sized to what the asset stream reports as available, and the loop
                // writes each read chunk until read returns -1 at the end of the stream.
                byte[] buffer = new byte[is.available()];
                modelFile = new File(modelFilePath);
                FileOutputStream os = new FileOutputStream(modelFile);

                while (true) {
                    int readcount = is.read(buffer);
                    if (readcount == -1) {
                        break;
                    }
                    os.write(buffer, 0, readcount);
                }

                // 스트림을 닫는다.

                is.close();

                os.close();

            } catch (IOException e) {
                modelFile.delete();
            }

        }
        // Same copy-if-absent steps as above, for the second asset.
        String rangeFilepath = xkFileMan.GetDataFilePath("zenrarex.range");
        File rangeFile = new File(rangeFilepath);
        if (!rangeFile.isFile()) {
            try {
                InputStream is = GetContext().getAssets().open("zenrarex.range");
                byte[] buffer = new byte[is.available()];
                rangeFile = new File(rangeFilepath);
                FileOutputStream os = new FileOutputStream(rangeFile);

                while (true) {
                    int readcount = is.read(buffer);
                    if (readcount == -1) {
                        break;
                    }
                    os.write(buffer, 0, readcount);
                }

                // 스트림을 닫는다.

                is.close();

                os.close();

            } catch (IOException e) {
                rangeFile.delete();
            }

        }
    }

    /**
     * The order matters. context is set before xkUtil.SetContext and CheckETRIFiles, which reads
     * it through GetContext. Preferences are loaded before xkInfo.IsStartService is consulted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if (globalFont == null) {
            globalFont = Typeface.createFromAsset(this.getAssets(), "fonts/DroidSans.ttf");
        }

        xkUtil.SetContext(context);
        // Runs on every start, but it only copies the assets that are missing from the data
        // directory.
        CheckETRIFiles();
        xkInfo.SetPreference(context);
        xkDBMan.SetDBManager(this);
        // The background service is started only when the stored preference asks for it.
        if (xkInfo.IsStartService()) {
            ServiceClass.StartService(context);
        }

        imageLoader = new ImageLoader(this); // Cache등을 위한 클래스 생성.

        xkInfo.SetPreference(this);

        // Clears the shared bookmark-update flag so each process starts with no pending update.
        bookmarkUpdateData.updated = false;

        // engine must be read before SB_SetDefaultEngine, which uses it as an array index to set
        // engineUrl.
        engine = xkInfo.GetEngine();
        blockXUcc = xkInfo.IsBlockXUcc();
        blockXSite = xkInfo.IsBlockXSite();
        SB_SetDefaultEngine(xkMan.engine);

        // 팝업 바 관련
        xkViewManager.Init(this, (WindowManager) getSystemService(WINDOW_SERVICE));
        
        // Kept in an instance field and returned through the getTopPackageMonitorManager override.
        topPackageMonitorManager = new TopPackageMonitorManager(this);
        // Error reporting is set up last, with the DSN read from a string resource.
        Sentry.init(getString(R.string.SentryDSN), new AndroidSentryClientFactory(this));
    }

    /**
     * Returns whatever was last stored by onCreate or SetContext, so it is null before either has
     * run.
     */
    public static Context GetContext() {
        return context;
    }

    public static void SetContext(Context c) {
        context = c;
    }
    
    /**
     * Two-letter language code of the current configuration's locale, for example "ko".
     * GetLocaleBoldBoundary relies on it.
     */
    public static String GetSystemLocale() {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Formats DestString with appName and colors the result in three spans: textColor before the
     * bold part, boldColor plus bold style for appName.length() characters, and textColor to the
     * end. The bold part starts at the index where boldword occurs in the unformatted DestString.
     */
    public static SpannableStringBuilder GetStyleString(String DestString, String boldword, String appName, int textColor, int boldColor) {
        int nIndex = DestString.indexOf(boldword);
        String strTemp = String.format(DestString, appName);
        SpannableStringBuilder ssb = new SpannableStringBuilder(strTemp);
        // If boldword does not occur, the formatted text comes back with no spans.
        if (nIndex == -1) {
            return ssb;
        }
        try {
            // textColor and boldColor are first tried as color resource ids. If the lookup throws
            // NotFoundException, the same int is used directly as an ARGB color. With
            // SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at a span edge is not styled.
            ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(textColor)), 0, nIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Resources.NotFoundException e) {
            ssb.setSpan(new ForegroundColorSpan(textColor), 0, nIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        try {
            ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(boldColor)), nIndex, appName.length() + nIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Resources.NotFoundException e) {
            ssb.setSpan(new ForegroundColorSpan(boldColor), nIndex, appName.length() + nIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        try {
            ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(textColor)), appName.length() + nIndex, strTemp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Resources.NotFoundException e) {
            ssb.setSpan(new ForegroundColorSpan(textColor), appName.length() + nIndex, strTemp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        // The bold style covers the same range as the boldColor span.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), nIndex, appName.length() + nIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Asks for at most 10 running tasks and returns the base activity of the first one that has
     * running activities. Returns null when the list is empty or no task qualifies.
     */
    public static ComponentName GetTopBaseActivityComponentName()
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);
        if (taskInfo.size() == 0)
            return null;
        else {
            for (int i = 0; i < taskInfo.size(); i++) {
                ActivityManager.RunningTaskInfo ar = taskInfo.get(i);
                if (ar.numRunning > 0) {
                    return ar.baseActivity;
                }
            }
            return null;
        }

    }

    /**
     * Same scan as GetTopBaseActivityComponentName, but returns the task's top activity.
     */
    public static ComponentName GetTopActivityComponentName() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);
        if (taskInfo.size() == 0)
            return null;
        else {
            for (int i = 0; i < taskInfo.size(); i++) {

                ActivityManager.RunningTaskInfo ar = taskInfo.get(i);
                if (ar.numRunning > 0) {
                    return ar.topActivity;
                }

            }
            return null;
        }

    }
    
    /**
     * 해당 app의 importance 값 리턴
     */
    @SuppressWarnings("deprecation")
	public static int GetImportance(String appName) {
        // Compares process names case-insensitively and returns the first match's importance.
        // Returns 0 when nothing matches or the lookup throws.
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.processName.equalsIgnoreCase(appName)) {
                    return appProcess.importance;
                }
            }
        }
        catch (RuntimeException e)// RunningAppProcess시 Null일때 RuntimeException발생
        {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
    
    /**
     * 해당 App의 프로세스가 실행중인지 리턴
     */
    public static boolean IsRunningApp(String appName) {
        // Same process scan as GetImportance. Returns false when no process name matches or an
        // exception is caught.
        try {
        	@SuppressWarnings("deprecation")
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.processName.equalsIgnoreCase(appName)) {
                    return true;
                }
            }
        }
        catch (RuntimeException e)// RunningAppProcess시 Null일때 RuntimeException발생
        {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 토스트 메시지를 출력한다.
     */
    public static void ShowToast(String strMessage) {
        // Defaults to LENGTH_SHORT. The duration is honored only if this call creates the shared
        // toast.
        ShowToast(strMessage, Toast.LENGTH_SHORT);
    }

    /**
     * 토스트 메시지를 출력한다.
     */
    public static void ShowToast(String strMessage, int nTime) {
        // Posts what 0 with the text and duration in a bundle, so callers off the handler's thread
        // never touch the Toast directly.
        Message msg = messageHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("strMessage", strMessage);
        bundle.putInt("nTime", nTime);
        msg.setData(bundle);
        msg.what = 0;
        messageHandler.sendMessage(msg);
    }

    /**
     * Cancels the shared toast if one has been created. The instance is kept, so later ShowToast
     * calls reuse it.
     */
    public static void ToastCancel() {
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * 런쳐의 이름을 반환한다.
     */
    public static String GetLauncherName() {
        String Launcher = null;
        // The package that resolves the HOME intent is the default launcher.
        Intent selectorIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resInfo = context.getPackageManager().resolveActivity(selectorIntent, 0);

        Launcher = resInfo.activityInfo.packageName;
        // The resolver chooser belongs to the "android" package and is returned when no default
        // launcher is set. In that case the first HOME handler from the query stands in for it.
        if (Launcher.equalsIgnoreCase("android")) {
            PackageManager pm = context.getPackageManager();
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> launcherInfos = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (launcherInfos != null && launcherInfos.size() > 0) {
                Launcher = launcherInfos.get(0).activityInfo.packageName;
            }
        }
        return Launcher;
    }

    /**
     * Lists the package of every activity that handles MAIN/HOME with the default category, one
     * entry per activity, so a package can appear more than once.
     */
    public static ArrayList<String> GetLauncherNames() {
        ArrayList<String> LauncherNames = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY))
            LauncherNames.add(info.activityInfo.packageName);

        return LauncherNames;
    }

    /**
     * Case-insensitive match against every installed HOME handler, not only the default launcher.
     */
    public static boolean IsLauncher(String PackageName) {
        ArrayList<String> names = GetLauncherNames();
        for (int i = 0; i < names.size(); i++)
            if (PackageName.equalsIgnoreCase(names.get(i)))
                return true;
        return false;
    }

    public static String GetPackageNameToLabelName(String PackageName) {
        return xkUtil.GetPackageNameToLabelName(PackageName);
    }

    /**
     * The three extras are read by Activity_Block under the keys BlockType, BlockContent and
     * PackageName.
     */
    public static void ShowBlockActivity(int blockType, String Title, String PackageName) {
        Intent i = new Intent(context, Activity_Block.class);
        i.putExtra("BlockType", blockType);
        i.putExtra("BlockContent", Title);
        i.putExtra("PackageName", PackageName);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Sends Title as both the block content and the package name.
     */
    public static void ShowBlockActivity(int blockType, String Title) {
        ShowBlockActivity(blockType, Title, Title);
    }

    /**
     * Uses defaultHomeType and defaultHomeDelay with an empty package name. The other overloads
     * fill in whichever values are missing and all end in xkUtil.GoHome.
     */
    public static void GoHome() {
        GoHome(defaultHomeType, defaultHomeDelay, "");
    }

    public static void GoHome(String PackageName) {
        GoHome(defaultHomeType, defaultHomeDelay, PackageName);
    }

    public static void GoHome(int nType, long nDelay) {
        GoHome(nType, nDelay, "");
    }

    public static void GoHome(int nType, long nDelay, String PackageName) {
        xkUtil.GoHome(nType, nDelay, PackageName);
    }

    public static boolean IsAdmin() {
        return AdminMan.IsAdmin();
    }

    public static void SetAdminDisable() {
        AdminMan.SetAdminDisable();
    }

    /**
     * Returns "" when the version name is null or the own package cannot be found.
     */
    public static String GetAppVersion() {
        String GetAppVersion = "";
        try {
            GetAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (GetAppVersion == null)
                GetAppVersion = "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return GetAppVersion;
    }

    /**
     * Returns 0 when the own package cannot be found.
     */
    public static int GetAppVersionCode() {
        int GetAppVersion = 0;
        try {
            GetAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return GetAppVersion;
    }

    /**
     * Returns the first of up to 10 running tasks that has running activities, or null.
     */
    public static ActivityManager.RunningTaskInfo GetTopRunningTaskInfo() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);
        if (taskInfo.size() == 0)
            return null;
        else {
            for (int i = 0; i < taskInfo.size(); i++) {

                ActivityManager.RunningTaskInfo ar = taskInfo.get(i);
                if (ar.numRunning > 0) {
                    return ar;
                }

            }
            return null;
        }

    }

    /**
     * Launches the given component in a new or reset task. Any failure, such as a missing
     * component, is ignored and nothing is reported to the caller.
     */
    public static void GoComponent(ComponentName comp) {
        try {
            Intent intent = new Intent();
            intent.setComponent(comp);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        }
        catch (Exception e) {
        }
    }

    /**
     * Parses an APK file on disk, not an installed app. Returns "" when the file cannot be parsed
     * or the call throws.
     */
    public static String GetFilePathToPackageName(String filepath) {
        String tmp = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filepath, PackageManager.GET_ACTIVITIES);
            if (info != null)
                tmp = info.packageName;
            else
                tmp = "";
        }
        catch (Exception e) {
            tmp = "";
        }
        return tmp;
    }

    /**
     * Same archive parse as GetFilePathToPackageName, returning the version code, or 0 on failure.
     */
    public static int GetFilePathToVersionCode(String filepath) {
        int tmp = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filepath, PackageManager.GET_ACTIVITIES);
            if (info != null)
                tmp = info.versionCode;
            else
                tmp = 0;
        }
        catch (Exception e) {
            tmp = 0;
        }
        return tmp;
    }

    /**
     * Looks up the installed app, then parses its APK at publicSourceDir to read versionName.
     * Returns "" when the package is not installed.
     */
    public static String GetPackageNameToVersion(String PackageName) {
        String tmp = "";
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(PackageName, PackageManager.GET_META_DATA);
            // Reads the version from the installed APK file rather than from getPackageInfo.
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageArchiveInfo(app.publicSourceDir, 0);
            if (info != null)
                tmp = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return tmp;
    }

    /**
     * Same two-step lookup as GetPackageNameToVersion, returning the version code, or 0 when the
     * package is not installed or the archive does not parse.
     */
    public static int GetPackageNameToVersionCode(String PackageName) {
        int tmp = 0;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(PackageName, PackageManager.GET_META_DATA);
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageArchiveInfo(app.publicSourceDir, 0);
            if (info != null)
                tmp = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return tmp;
    }

    /**
     * Scans up to 25 tasks. Returns true only when a task has running activities and its top
     * activity is in this app's package.
     */
    public static Boolean MyPackageIsRunning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(25);

        if (taskInfo.size() == 0)
            return false;
        else {
            for (int i = 0; i < taskInfo.size(); i++) {

                ActivityManager.RunningTaskInfo ar = taskInfo.get(i);
                if (ar.topActivity.getPackageName().equalsIgnoreCase(context.getPackageName()) && ar.numRunning > 0) {
                    return true;
                }

            }
            return false;
        }
    }

    /**
     * Only ORIENTATION_PORTRAIT counts as portrait. Landscape and undefined both return false.
     */
    public static boolean IsPortrait() {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return true;
        else
            return false;
    }

    /**
     * Engine must be a valid index into R.array.SB_EngineDefaultURL, or the array access throws.
     */
    public static void SB_SetDefaultEngine(int Engine) {
        engineUrl = GetContext().getResources().getStringArray(R.array.SB_EngineDefaultURL)[Engine];
    }

    public static String SB_MainUrlCutter(String Url) {
        String returnMainUrl = "";
        /**
         * 인터넷 주소 잘라주는 부분
         */
        if (Url.startsWith("http")) {
            int start = Url.indexOf("//");
            if (Url.indexOf("//") != -1) {
                returnMainUrl = Url.substring(start + 2);
                start = returnMainUrl.indexOf("/");
                if (start != -1)
                    returnMainUrl = returnMainUrl.substring(0, start);
            }

        }
        else {
            returnMainUrl = Url;
        }
        return returnMainUrl;
    }

    public static String SB_DeskTopUrlCutter(String url) {
        if (url == null) {
            return null;
        }
        int start = 0, locate = 0;
        if (url.startsWith("http")) {
            start = url.indexOf("//");
            locate = url.indexOf(".");
            if (start == -1 || locate == -1) {
                return url;
            }
            if (url.length() < (locate + 1))
                return url;
            // The label is the text between "//" and the first dot, including the dot.
            String desktop = url.substring((start + 2), (locate + 1));// m.
            if (desktop.equalsIgnoreCase("m.")) {
                return url.substring(0, start + 2) + url.substring((locate + 1));
            }
            else
                return url;
        }
        else {
            return url;
        }
    }

    /**
     * Only checks for a dot. "a.b" counts as a URL, "abc" does not, and null gives false.
     */
    public static Boolean SB_IsURL(String url) {
        if (url == null) {
            return false;
        }
        if (url.contains(".")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Removes every double quote. For example, "\"a\"b" splits into "", "a", "b" and joins back to
     * "ab". Null or empty input gives "".
     */
    public static String SB_DeleteDoubleQuote(String url) {

        if (url == null || url.equals(""))
            return "";
        String[] tmpBu = url.split("\"");
        String buff = "";
        for (int i = 0; i < tmpBu.length; i++)
            buff += tmpBu[i];
        return buff;
    }

    public static String GetExceptPackage() {
        return exceptPackage;

    }

    public static void SetExceptPackage(String exceptPackName) {
        if (exceptPackName == null)
            exceptPackName = "";

        exceptPackage = exceptPackName;
    }

    public static void FinishActivity(String strActivityName) {
    }

    /**
     * Returns false on a duplicate key and keeps the entry already stored, so the first
     * registration wins.
     */
    public static boolean AddActivityStack(String key, WeakReference<Activity> val) {

        if (activityStack == null)
            activityStack = new HashMap<>();

        if (activityStack.containsKey(key))
            return false;
        else {
            activityStack.put(key, val);
            return true;
        }
    }

    /**
     * Returns false when the map was never created or the key is absent.
     */
    public static boolean RemoveActivityStack(String key) {
        if (activityStack == null)
            return false;

        if (activityStack.containsKey(key)) {
            activityStack.remove(key);
            return true;
        }
        else
            return false;
    }

    /**
     * Returns 1 when the http VIEW intent resolves to com.zenrarex.xkbrowser, 0 when it resolves to
     * the resolver chooser (no default set), and -1 when another app is the default.
     */
    public static int IsDefaultBrowser() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://m.browsercheck.example"));
        ComponentName ri = intent.resolveActivity(context.getPackageManager());
        // Matching is done on the lowercased string form of the component, which holds both
        // package and class name.
        String strResolveInfoValue = ri.toString().toLowerCase();

        if (strResolveInfoValue.contains("com.zenrarex.xkbrowser")) {
            return 1;
        }
        if (strResolveInfoValue.contains("app.resolveractivity")) {
            return 0;
        }
        return -1;
    }

    /**
     * Only configures the builder. The caller has to build and show the dialog. The text and image
     * depend on whether another app is the default browser (-1) or not (0 or 1).
     */
    public static xkSafeDialog.Builder Select_AlertDialogBuilder(final Activity activity, boolean bIsLock) {
        int nDefaultBrowser = IsDefaultBrowser();
        xkSafeDialog.Builder builder = new xkSafeDialog.Builder(activity);
        // 0 => resolver, 1 => xkbrowser가 기본 브라우저, -1 => 다른 앱이 기본 브라우저

        String btnText;
        // Another app is the default, so the dialog asks the user to clear that app's default
        // setting.
        if (nDefaultBrowser == -1) {
            builder.SetTitleMessage(GetContext().getString(R.string.SB_Uncheck_Browser_Setting)).SetTopMessage(GetContext().getString(R.string.SB_UnlockDefaultBrowser)).SetMessage(GetContext().getString(R.string.SB_Uncheck_Browser_Setting_Desc)).SetCancelable(true);
            builder.SetImg(R.drawable.img_popup_browserinfo02);
            btnText = GetContext().getString(R.string.SB_Default_Browser_Uncheck);

        }
        else {
            // When bIsLock is false, the service title text is put in front of the select-always
            // text.
            String topMessageKey = "";

            if (!bIsLock)
                topMessageKey += GetContext().getString(R.string.SB_SelectAlwaysServiceTitle);
            topMessageKey += GetContext().getString(R.string.SB_SelectAlways);

            builder.SetTitleMessage(GetContext().getString(R.string.SB_Default_Browser_Setting)).SetTopMessage(topMessageKey).SetCancelable(true);
            builder.SetImg(R.drawable.img_popup_browserinfo01);
            btnText = GetContext().getString(R.string.SB_Default_Browser_Set);
        }

        // The positive button opens the settings screen that matches the current default and then
        // closes the dialog.
        builder.SetPositiveButton(btnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                openDefaultBrowserSettings(activity);
                dialog.dismiss();

            }
        });

        return builder;

    }

    /**
     * 한국어에선 마지막 F 다음 위치를, 다른 언어는 마지막 ,를 굵은 글씨 경계로 사용한다.
     */

    public static int GetLocaleBoldBoundary(String strTemp) {
        // The result is the end of the bold part. For example, in Korean "ABF,C" gives 3, one past
        // the last F. If no F is found, lastIndexOf returns -1 and the result is 0. In other
        // languages the result is the index of the last comma, or -1 if there is none.
        return GetSystemLocale().equalsIgnoreCase("ko") ? strTemp.lastIndexOf("F") + 1 : strTemp.lastIndexOf(",");
    }

    /**
     * 유투브 url 처리
     */
    public static String SetUccURLFormat(String postUrl) {
        if (postUrl.toLowerCase().contains("youtube")) {
            int index = postUrl.indexOf("watch?v=");
            if (index >= 0) {
                return String.format("https://m.youtube.com/%s", postUrl.substring(index));
            }
        }
        return postUrl;
    }

    // 브라우저 설정 위치로 가는 부분.
    private static void openDefaultBrowserSettings(Activity activity) {
        // Resolves a VIEW intent for engineUrl to find out which app currently handles web links.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(engineUrl));

        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        // If the resolver chooser answers, no default is set, so the link itself is opened to let
        // the user pick an app and make it the default.
        if (componentName.getClassName().toLowerCase().contains("app.resolveractivity")) {
            activity.startActivity(intent);
        }
        else {
            try {
                // Otherwise this opens the app-details settings of the current default browser,
                // where its default can be cleared. Only ActivityNotFoundException is caught here.
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", componentName.getPackageName(), null));
                activity.startActivity(intent);
            }

            catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 종료 신호 브로드캐스트를 보낸다.
     */
    public static void ExitSendBroadcast() {
        // Sends an implicit broadcast with action "ExitSignal". Only receivers registered for that
        // action get it.
        context.sendBroadcast(new Intent("ExitSignal"));
    }

    /**
     * True only when the foreground name found equals this app's package name. A null result
     * counts as not foreground.
     */
    public boolean isForeground() {
        String currentPackage = findForegroundPackage();
        return currentPackage != null && currentPackage.equals(getPackageName());
    }

    /**
     * Before Lollipop, returns the top activity's package of the first task that has running
     * activities. From Lollipop on, returns the name of the first process with foreground
     * importance and an unknown importance reason. Any exception gives null.
     */
    private String findForegroundPackage() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                for (final ActivityManager.RunningTaskInfo task : am.getRunningTasks(10)) {
                    if (task == null)
                        continue;
                    if (task.numRunning > 0) {
                        if (task.topActivity == null)
                            continue;
                        return task.topActivity.getPackageName();
                    }
                }
            }
            else {
                // From Lollipop on, the answer is a process name, which equals a package name only
                // for a package's default process.
                for (final ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                    if (process == null)
                        continue;
                    if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        continue;
                    if (process.importanceReasonCode != ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)
                        continue;
                    return process.processName;
                }
            }
        }
        catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Null if onCreate has not run yet.
     */
    public Typeface getGlobalFont() {
        return globalFont;
    }

    /**
     * Created in onCreate, so this returns null before then.
     */
    @Override
    public TopPackageMonitorManager getTopPackageMonitorManager() {
        return topPackageMonitorManager;
    }
}
