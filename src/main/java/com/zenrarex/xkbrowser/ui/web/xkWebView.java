/*
 * A WebView subclass that sends plain loadUrl calls through an optional site check and exposes a
 * JavaScript hook for video end. Each of the four load methods first registers the
 * _VideoEnabledWebView interface once. loadUrl(String) then either loads directly or starts a
 * SiteCheckTask, whose result sends message 10 with the URL to load to messageHandler.
 * handleMessage then performs that load. setWebChromeClient turns JavaScript on and keeps an
 * xkChromClient, so the interface and isVideoFullscreen can reach it.
 */
package com.zenrarex.xkbrowser.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zenrarex.xk.commonlib.handler.OnHandlerMessage;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.manager.xsite.SiteCheckTask;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import java.util.Map;

public class xkWebView extends WebView implements OnHandlerMessage {
	private Handler handler = null;
	private xkChromClient chromeClient;
	/**
	 * Only the latest check is kept; a new loadUrl calls cancel on the pending one before
	 * replacing it.
	 */
	private SiteCheckTask siteCheckTask = null;

	/**
	 * Filled by xkChromClient.openChooser with the callback waiting for the picked file.
	 */
	public ValueCallback<Uri> uploadMessage = null;

	public xkWebView(Context context) {
		super(context);
		loadUccHosts();
	}

	public xkWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadUccHosts();
	}

	public xkWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadUccHosts();
	}

	/**
	 * Static, so it is loaded once from the first instance's resources and shared by every
	 * instance.
	 */
	private static String[] uccHosts;

	private boolean jsInterfaceAdded = false;

	private void loadUccHosts() {
		if(uccHosts == null) {
			uccHosts = getResources().getStringArray(R.array.SB_CHECK_UCC_HOST);
		}
	}

	public void SetHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean isVideoFullscreen() {
		return chromeClient != null && chromeClient.isVideoFullscreen();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void setWebChromeClient(WebChromeClient client) {
		// JavaScript is enabled for any client set here, not only for xkChromClient.
		getSettings().setJavaScriptEnabled(true);

		// A client of another type leaves chromeClient as it was, either null or the earlier
		// xkChromClient.
		if (client instanceof xkChromClient) {
			this.chromeClient = (xkChromClient)client;
		}

		super.setWebChromeClient(client);
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		addJsInterfaceOnce();

		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		addJsInterfaceOnce();

		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * With the site or UCC filter on, a URL reaches WebView only through the site check result
	 * handled in handleMessage; with both off it loads directly.
	 */
	@Override
	public void loadUrl(String url) {
		addJsInterfaceOnce();

		loadUrlWithCheck(url);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		addJsInterfaceOnce();
		// This overload loads directly and never goes through the site check.
		super.loadUrl(url, additionalHttpHeaders);
	}

	private void addJsInterfaceOnce() {
		if (!jsInterfaceAdded) {
			// Registered before the first load; the name must match the one called by the script
			// that xkChromClient injects.
			addJavascriptInterface(new JsInterface(), "_VideoEnabledWebView");
			jsInterfaceAdded = true;
		}
	}

	public class JsInterface {
		@JavascriptInterface
		public void notifyVideoEnd() {
			// JavaScript interface methods run on a WebView background thread, so the
			// view-changing hide is posted to the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (chromeClient != null) {
						chromeClient.onHideCustomView();
					}
				}
			});
		}
	}

	private void loadUrlWithCheck(String url) {
		// Both flags are read on every call, so a settings change applies to the next load.
		boolean isCheckedBlockList = xkInfo.IsBlockXSite();
		boolean isCheckXUcc = xkInfo.IsBlockXUcc();

		if (isCheckedBlockList || isCheckXUcc) {
			if(siteCheckTask != null)
				siteCheckTask.cancel();

			// The handler passed in is the one set by SetHandler and is null if that was never
			// called. Results come back through the listener below.
			siteCheckTask = new SiteCheckTask(handler, getContext(), getContext().getPackageName(), url, isCheckedBlockList, isCheckXUcc, new SiteCheckTask.OnSiteCheckResultListener() {
				@Override
				public void onSiteCheckResult(int resultCode, String checkedUrlS, String checkedUrl, String host, String ucc) {
					// 10: blocked site, 20: blocked UCC, anything else: load the checked URL
					switch(resultCode) {
						// Any code other than 10 or 20 loads the checked URL.
						default:
							Message msg = messageHandler.obtainMessage();
							msg.what = 10;
							Bundle bundle = new Bundle();
							bundle.putString("EXTRA_URL", checkedUrl);
							msg.setData(bundle);
							messageHandler.sendMessage(msg);
							break;

						case 10:
							// The blocked host and URL are recorded before the block page is
							// loaded.
							xkDBMan.InsertXSiteInfo(host, checkedUrl);

							Message msg1 = messageHandler.obtainMessage();
							msg1.what = 10;
							Bundle bundle1 = new Bundle();
							if(xkMan.GetSystemLocale().equalsIgnoreCase("ko"))
								bundle1.putString("EXTRA_URL", "http://block.filterservice.example/block");
							else
								bundle1.putString("EXTRA_URL", "http://block.filterservice.example/block");
							msg1.setData(bundle1);
							messageHandler.sendMessage(msg1);
							break;

						case 20:
							// For a blocked UCC only the URL is recorded, with null as the second
							// argument.
							xkDBMan.InsertXUccInfo(checkedUrl, null);

							Message msg2 = messageHandler.obtainMessage();
							msg2.what = 10;
							Bundle bundle2 = new Bundle();
							if(xkMan.GetSystemLocale().equalsIgnoreCase("ko"))
								bundle2.putString("EXTRA_URL", "http://block.filterservice.example/safe_ucc.php");
							else
								bundle2.putString("EXTRA_URL", "http://block.filterservice.example/safe_ucc.php?lang=en");
							msg2.setData(bundle2);
							messageHandler.sendMessage(msg2);
							break;
					}
				}
			});

			siteCheckTask.start();
		} else {
			super.loadUrl(url);
		}
	}

	/**
	 * Listener results are sent through this handler to handleMessage rather than being loaded
	 * inside the callback.
	 */
	private final xkHandler messageHandler = new xkHandler(this);

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case 10:
				String url = msg.getData().getString("EXTRA_URL");
				if(url != null)
					super.loadUrl(url);
				break;
		}
	}
}
