/*
 * Coordinates APK-open monitoring. StartProtect launches a thread running ProtectStartRunnable,
 * which registers an OpenEventDetector on external storage and starts it. StopProtect runs
 * ProtectStopRunnable on the calling thread to stop and drop all detectors. Detected paths go into
 * the static detectedPaths list, which every instance and every detector callback share. Callers
 * poll that list with IsValidFileEvent and reset it with ClearFileEvent.
 */
package com.zenrarex.xkguard.manager.protect;

import android.content.Context;
import android.util.Log;

import com.zenrarex.xkguard.xkMan;

import java.util.ArrayList;

public class ProtectManager {

    public Thread protectThread = null;
    public boolean running = false;

    private Context context = null;
    private String packageName = "";

    OpenEventDetector detector = null;
    ArrayList<OpenEventDetector> detectors = new ArrayList<>();

    public static boolean protecting;

    public ProtectManager( Context context ) {
        this.context = context;
        packageName = xkMan.GetContext().getPackageName();

        // detectedPaths is static and is created by the first constructor. AddFilePath and the
        // other list methods lock on it, so a ProtectManager must exist before any detector fires.
        if (detectedPaths == null)
            detectedPaths = new ArrayList<>();
    }

    public void StartProtect() {
        Log.e("protect", "StartProtect()");

        running = true;

        ProtectStartRunnable startRunnable = new ProtectStartRunnable();
        startRunnable.manager = this;
        protectThread = new Thread(startRunnable);
        protectThread.start();
    }

    public void StopProtect() {
        Log.e("protect", "StopProtect()");

        running = false;

        if( protectThread != null ) {
            protectThread.interrupt();
            protectThread = null;
        }

        ProtectStopRunnable stopRunnable = new ProtectStopRunnable();
        stopRunnable.manager = this;
        // run() is called directly, so stopping finishes before StopProtect returns, unlike
        // StartProtect, which uses a thread.
        stopRunnable.run();
    }

    public int SetFileObserver(String path) {
        Log.e("protect", "SetFileObserver - root:" + path);

        // An empty path registers nothing and returns 0. Otherwise the result is the new detector
        // count, e.g. 1 after the first call.
        if (path.isEmpty()) {
            return 0;
        }

        OpenEventDetector detector = new OpenEventDetector(path);
        this.detectors.add(detector);

        return this.detectors.size();
    }

    public boolean StartObserver() {
        boolean bRet = false;

        // Returns true when at least one detector was started and false when the list is empty;
        // StopObserver follows the same rule.
        int sz = detectors.size();
        for (int i = 0; i<sz; i++) {
            detectors.get(i).startWatching();
            if (bRet == false)
                bRet = true;
        }
        return bRet;
    }

    public boolean StopObserver() {
        boolean bRet = false;

        int sz = detectors.size();
        for (int i = 0; i<sz; i++) {
            detectors.get(i).stopWatching();
            if (bRet == false)
                bRet = true;
        }
        return bRet;
    }

    public boolean DeleteObserver() {
        if (detectors.isEmpty() == false) {
            // The list is kept, so a later StartProtect adds its detectors to it.
            detectors.clear();
        }
        return true;
    }

    //files detection...
    public static ArrayList<String> detectedPaths;
    public static void AddFilePath(String path) {
        // Matching ignores case, so /sdcard/A.apk and /sdcard/a.apk are stored once. This also
        // absorbs the same open reported by two observers.
        synchronized (detectedPaths) {
            boolean exist = false;
            if( detectedPaths.size() > 0 ) {
                for (int i = detectedPaths.size() - 1; i >= 0; i--) {
                    if (detectedPaths.get(i).equalsIgnoreCase(path)) {
                        exist = true;
                        break;
                    }
                }

                if (exist)
                    return;
            }

            detectedPaths.add(path);
        }
    }

    public boolean IsValidFileEvent() {
        boolean valid = true;
        synchronized (detectedPaths) {
            // True once any APK open has been recorded since the last ClearFileEvent.
            if( detectedPaths.size() == 0 ) {
                valid = false;
            }
        }

        return valid;
    }

    public void ClearFileEvent() {
        synchronized (detectedPaths) {
            detectedPaths.clear();
        }
    }

    public void SetInterrupt() {
        // Only interrupts. Unlike StopProtect, it leaves running, protectThread and the detectors
        // as they are.
        if( protectThread != null ) {
            protectThread.interrupt();
        }
    }

}
