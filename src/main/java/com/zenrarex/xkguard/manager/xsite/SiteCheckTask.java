package com.zenrarex.xkguard.manager.xsite;

import android.content.Context;
import android.os.Handler;

import com.zenrarex.xk.commonlib.xkDebug;
import com.zenrarex.xkguard.retrofit.XUccMan;
import com.zenrarex.xkguard.retrofit.XUccUtil;

/**
 * Checks one URL against the site filter and, when asked, the UCC (video) filter on its own thread,
 * then hands the result to the listener on the handler's thread. A cancelled task delivers
 * nothing.
 */
public class SiteCheckTask {

    public interface OnSiteCheckResultListener {
        /**
         * code 10: adult site, 20: adult video, anything else: the URL may be loaded. checkedUrlS is
         * the host and path the filter judged, checkedUrl the URL as given, ucc the URL judged as a
         * video (null unless code is 20).
         */
        void onSiteCheckResult(int code, String checkedUrlS, String checkedUrl, String host, String ucc);
    }

    private Handler handler = null;
    private Context context = null;
    private String packageName = "";
    private String url = "";
    private boolean checkSite = false;
    private boolean checkUcc = false;
    private OnSiteCheckResultListener listener = null;

    private volatile boolean cancelled = false;

    public SiteCheckTask(Handler handler, Context context, String packageName, String url, boolean checkSite, boolean checkUcc, OnSiteCheckResultListener listener) {
        this.handler = handler;
        this.context = context;
        this.packageName = packageName;
        this.url = url;
        this.checkSite = checkSite;
        this.checkUcc = checkUcc;
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                xkDebug.d("SiteCheckTask", packageName + " : " + url);

                String[] divided = XUccUtil.getDividedUrl(url);
                final String host = divided[0];
                final String checkedUrlS = (divided[1] == null) ? divided[0] : divided[0] + divided[1];

                int code = 0;
                String ucc = null;
                try {
                    if (checkSite && XUccMan.checkSite(context, url, divided) != null) {
                        code = 10;
                    } else if (checkUcc && XUccMan.checkUcc(context, url)) {
                        code = 20;
                        ucc = url;
                    }
                } catch (Exception e) {
                    // A check that cannot finish lets the page load.
                    e.printStackTrace();
                }

                final int resultCode = code;
                final String resultUcc = ucc;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled)
                            listener.onSiteCheckResult(resultCode, checkedUrlS, url, host, resultUcc);
                    }
                });
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }
}
