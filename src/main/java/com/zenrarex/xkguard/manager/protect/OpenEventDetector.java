/*
 * Watches a directory tree for file-open events and records each opened APK file. FileObserver
 * covers a single directory, so startWatching walks the tree from rootPath and attaches a
 * SingleFileObserver to every directory found. Each inner observer forwards events with a full
 * path to the outer onEvent. That method keeps only OPEN events on files that look like APKs and
 * passes them to ProtectManager.AddFilePath. stopWatching tears the inner observers down. A
 * directory created after startWatching has no observer of its own.
 */
package com.zenrarex.xkguard.manager.protect;

import android.net.Uri;
import android.os.FileObserver;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class OpenEventDetector extends FileObserver {

    String            rootPath;
    int               mask;
    /**
     * Only open events by default, the one kind isApkOpenEvent accepts.
     */
    public static int defaultMask = FileObserver.OPEN;
    List<SingleFileObserver> observers = null;

    public OpenEventDetector(String path) {
        this(path, defaultMask);
    }

    public OpenEventDetector(String path, int mask) {
        super(path, mask);
        rootPath = path;
        this.mask = mask;
    }

    //파일 스캔
    @Override
    public void startWatching() {
        // A second call while watching is ignored. stopWatching resets observers to null, which
        // allows a restart.
        if (observers != null) {
            Log.e("protect", "startWatching - mObservers != null");
            return;
        }

        observers = new ArrayList<>();
        // An explicit stack drives a depth-first walk without recursion. The root is pushed first,
        // so it gets both an inner observer and this object's own watch.
        Stack<String> stack = new Stack<String>();

        stack.push(rootPath);

        while( !stack.empty() ) {
            String parent = stack.pop();
            if (parent == null) {
                continue;
            }

            observers.add(new SingleFileObserver(parent, mask));

            File path = new File(parent);
            File[] files = path.listFiles();
            // listFiles returns null for unreadable or non-directory paths. Such a directory keeps
            // its observer, but its children are not walked.
            if (files == null) {
                continue;
            }

            for (int i = 0; i < files.length; ++i) {
                if( files[i].isDirectory() ) {
                    if ( !files[i].getName().equals(".") && !files[i].getName().equals("..")) {
                        stack.push(files[i].getPath());
                    }
                }
            }
        }

        for (int i = 0; i<observers.size(); i++) {
            observers.get(i).startWatching();
        }
        // The outer watch on rootPath runs in addition to the inner one, so root events can reach
        // onEvent twice. AddFilePath drops the duplicate.
        super.startWatching();
    }

    @Override
    public void stopWatching() {
        if (observers == null) {
            return;
        }

        for (int i = 0; i < observers.size(); ++i) {
            observers.get(i).stopWatching();
        }

        observers.clear();
        observers = null;

        super.stopWatching();
    }

    //apk 확장자인지 검사
    boolean isApkFile(String path) {
        File file = new File(path);
        // Missing files and directories are rejected before the name is looked at.
        if (!file.exists() || file.isDirectory()) {
            return false;
        }

        String MIME_APK = "apk";

        String url = Uri.fromFile(file).toString();
        // Example: /sdcard/Download/a.apk becomes a file: URI whose extension "apk" matches
        // case-insensitively. Otherwise the extension's MIME type must start with the
        // package-archive type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (MIME_APK.equalsIgnoreCase(extension)) {
            return true;
        }

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            return false;
        }

        String MIME_APK_MIMETYPE = "application/vnd.android.package-archive";
        return type.toLowerCase().indexOf(MIME_APK_MIMETYPE) == 0;
    }

    //인자값을 통한 마스크값 검사
    boolean isApkOpenEvent(String path, int event) {
        if (0 != (event & FileObserver.OPEN)) {
            if (isApkFile(path)) {
                return true;
            }
        }
        return false;
    }

    public void onEvent(int event, String path) {
        if (path == null) {
            return;
        }

        // The outer watch reports names relative to rootPath, while inner observers already send
        // absolute paths, so a name with no slash is taken as relative. Example: root
        // /storage/emulated/0 and name x.apk give /storage/emulated/0/x.apk.
        if (path.indexOf("/") == -1)
            path = rootPath + "/" + path;

        if (isApkOpenEvent(path, event)) {
            ProtectManager.AddFilePath(path);
        }
    }

    private class SingleFileObserver extends FileObserver {
        private String mPath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // A null or empty name means the event is on the watched directory itself, so the
            // directory path is used.
            if (path == null) {
                path = mPath;
            } else if (path.isEmpty()) {
                path = mPath;
            } else {
                path = mPath + "/" + path;
            }

            OpenEventDetector.this.onEvent(event, path);
        }
    }

}
