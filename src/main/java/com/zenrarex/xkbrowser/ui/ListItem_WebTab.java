/*
 * A single browser tab: it inflates a layout holding an xkWebView, configures its settings, and
 * attaches an inner WebViewClient plus an xkChromClient that toggles window fullscreen flags for
 * video. Each finished page passes through updateBackList, which keeps the tab's own back/forward
 * list of BackListData entries, and the entry flagged isCurrent marks the position. GoBack and
 * GoForward move that flag and reload the page through LoadUrl. Page events reach the owning
 * screen as numbered Handler messages, and file downloads go to the system DownloadManager.
 * SetBackList must run before the first page finishes, because updateBackList reads backList
 * without a null check.
 */
package com.zenrarex.xkbrowser.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenrarex.xk.commonlib.xkVerCheck;
import com.zenrarex.xkbrowser.ui.web.xkChromClient;
import com.zenrarex.xkbrowser.ui.web.xkWebView;
import com.zenrarex.xkbrowser.xkHistoryParcel;
import com.zenrarex.xkbrowser.xkSafeFileMan;
import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ListItem_WebTab extends RelativeLayout implements DownloadListener {
	/**
	 * Static, so it is shared by all tabs: whichever tab's client fired last sets it, true on page
	 * start and false on page finish.
	 */
	public static boolean pageLoading;

	/**
	 * Null until SetBackList loads it from the database; entries are kept in visit order.
	 */
	private ArrayList<xkStruct.BackListData> backList = null;
	private Activity activity = null;
	private xkWebView webView = null;
	private xkChromClient chromeClient = null;
	private Handler handler = null;
	/**
	 * Makes the deferred load in onSizeChanged run at most once, and lets LoadUrl cancel it.
	 */
	private boolean firstLoadDone = false;
	/**
	 * Static and overwritten each time a tab is built; SetDesktopMode(false) restores this value.
	 */
	private static String defaultUserAgent;
	private boolean desktopMode = false;
	private int tabId = 0;
	private boolean curItem = false;
	/**
	 * While true and a finished URL equals the current entry's URL, updateBackList returns without
	 * any change; the first mismatch turns it off for good.
	 */
	private boolean historyInSync = false;
	/**
	 * While true, updateBackList leaves the list unchanged. Reload sets it, and SetIsMove(false)
	 * clears it.
	 */
	private boolean moving = false;
	private boolean loading = false;
	private String currentUrl = null;

	public ListItem_WebTab(Activity activity, Handler handler) {
		super(activity);

		this.activity = activity;
		this.handler = handler;
		initWebView();
		// Set only after initWebView, so the tab starts out assuming its stored list matches the
		// page.
		historyInSync = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);

		// Only the current tab loads currentUrl, and only once, when it first gets a size; if
		// LoadUrl ran earlier, firstLoadDone is already true and this is skipped.
		if (!firstLoadDone && curItem) {
			webView.loadUrl(currentUrl);
			firstLoadDone = true;
		}

	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView() {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.sb_layout_tab, null, false);
		addView(v);

		webView = (xkWebView) v.findViewById(R.id.webView);
		webView.SetHandler(handler);
		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
		View loadingVideoView = inflater.inflate(
				R.layout.sb_simple_loading_video, null);
		chromeClient = new xkChromClient(activity, nonVideoLayout, videoLayout,
				loadingVideoView, webView, handler);
		chromeClient
				.setOnToggledFullscreen(new xkChromClient.ToggledFullscreenCallback() {
					@Override
					public void toggledFullscreen(boolean fullscreen) {
						// Turning fullscreen on adds FLAG_FULLSCREEN and KEEP_SCREEN_ON and dims
						// the system bars on API 14+; turning it off clears the same two bits with
						// &= ~, so other window flags survive.
						if (fullscreen) {
							WindowManager.LayoutParams attrs = activity
									.getWindow().getAttributes();
							attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							activity.getWindow().setAttributes(attrs);
							if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
								activity.getWindow().getDecorView()
										.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
							}
						} else {
							WindowManager.LayoutParams attrs = activity
									.getWindow().getAttributes();
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							activity.getWindow().setAttributes(attrs);
							if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
								activity.getWindow().getDecorView()
										.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
							}
						}
					}
				});

		WebSettings webSettings = webView.getSettings();

		defaultUserAgent = webSettings.getUserAgentString();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Used only for pages that declare no charset.
		webSettings.setDefaultTextEncodingName("EUC-KR");
		webSettings.setSupportMultipleWindows(false);
		webSettings.setGeolocationEnabled(xkInfo.IsUseLocationPermit());
		webSettings.setUserAgentString(defaultUserAgent);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// The database and app cache paths sit under the app's private data folder; the app cache
		// is capped at 1024*1024*8 = 8,388,608 bytes.
		webSettings.setDatabasePath("/data/data/"
				+ xkMan.GetContext().getPackageName() + "/database");
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		webSettings.setAppCachePath("/data/data/"
				+ xkMan.GetContext().getPackageName() + "/cache");
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
		webView.setDownloadListener(this);

		// Pinch zoom stays on, but the on-screen zoom buttons are hidden on API 11+.
		if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
			webSettings.setDisplayZoomControls(false);
		}

		webView.setWebViewClient(new xkWebViewClient());
		webView.setWebChromeClient(chromeClient);
	}

	@Override
	@SuppressLint("NewApi")
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {

		// Empty strings stand for "no value" throughout this method.
		String overrideFileName = "";
		String strDescription = "";

		if (contentDisposition != null
				&& !contentDisposition.equalsIgnoreCase("")) {

			// Searches the lowercased header but cuts the original, so the name keeps its case;
			// for attachment; filename="A.pdf" the text after filename= is "A.pdf" with its
			// quotes, which then goes through SB_DeleteDoubleQuote.
			int index = contentDisposition.toLowerCase().lastIndexOf("filename=");
			if (index >= 0) {
				overrideFileName = xkMan.SB_DeleteDoubleQuote(contentDisposition
						.substring(index + "filename=".length()));

				// A description is set only when the header named a file.
				strDescription = xkMan.SB_MainUrlCutter(url);
			}
		}

		DownloadManager downloadManager = (DownloadManager) activity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uriFile = Uri.parse(url);

		List<String> strUrlInfo = uriFile.getPathSegments();

		String cookies = CookieManager.getInstance().getCookie(url);

		DownloadManager.Request request = new DownloadManager.Request(uriFile);
		// Sends the page's cookies for this URL, so the download runs with the same session as the
		// page.
		request.addRequestHeader("Cookie", cookies);
		request.setAllowedOverRoaming(false);

		String fileName = strUrlInfo.isEmpty() ? URLUtil.guessFileName(url, null, mimetype) : strUrlInfo.get(strUrlInfo.size() - 1);
		try {
			if (!overrideFileName.equalsIgnoreCase("")) {
				fileName = overrideFileName; // kept as sent when it does not decode
				fileName = URLDecoder.decode(overrideFileName, "UTF-8");
			} else {
				fileName = URLDecoder.decode(fileName, "UTF-8");
			}
		} catch (UnsupportedEncodingException | IllegalArgumentException e) { // e.g. a lone %
			e.printStackTrace();
		}
		// the name alone, so the file is written inside the downloads folder
		fileName = new File(fileName).getName().replaceAll("^\\.*$", "downloadfile");

		// Without external storage nothing is enqueued; a dialog names the file instead.
		if (xkSafeFileMan.IsExistExterStorage()) {

			request.setTitle(fileName);
			request.setDescription(strDescription);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
					fileName);
			// Creates the Downloads folder before enqueue, in case it does not exist yet.
			Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).mkdirs();
			// The notification setting depends on the API level: the visibility constant on 11+,
			// the older running-notification flag below.
			if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			} else {
				request.setShowRunningNotification(true);
			}
			request.setVisibleInDownloadsUi(true);
			downloadManager.enqueue(request);

			Toast.makeText(activity, activity.getString(R.string.SB_DownloadStart),
					Toast.LENGTH_SHORT).show();

		} else {

			String ErrorMessage = String
					.format(getResources().getString(
							R.string.SB_Not_ExternalStorage), fileName);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.SB_Not_ExternalStorageTitle))
					.setMessage(ErrorMessage)
					.setPositiveButton(activity.getString(R.string.SB_OK), null)
					.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	public void LoadUrl(String url) {
		if (url == null || url.equals(""))
			return;
		if (!firstLoadDone) {
			firstLoadDone = true; // the first layout then loads nothing over this address
		}

		// Recorded before the load starts, so GetCurrentUrl returns the new address at once.
		currentUrl = url;
		if (url.startsWith("http")) {
			webView.loadUrl(url);
		} else {
			webView.loadUrl("http://" + url);
		}
	}

	/**
	 * Records a finished URL in backList. Phase one checks sync with the stored current entry;
	 * phase two trims forward history and appends a new entry.
	 */
	private void updateBackList(String url) {
		if (historyInSync) {
			// Compares only the isCurrent entry: a match means the page is already recorded; a
			// mismatch ends sync and falls through.
			for (int i = 0; i < backList.size(); i++) {
				if (backList.get(i).isCurrent == true) {
					if (backList.get(i).url.equalsIgnoreCase(url)) {
						return;
					} else {
						historyInSync = false;
						break;
					}
				}
			}
		}

		if (!moving) {
			if (backList.size() > 0) {
				// A finished URL that equals the current entry, such as a reload of the same page,
				// adds nothing.
				for (int i = 0; i < backList.size(); i++) {
					if (backList.get(i).isCurrent == true
							&& backList.get(i).url.equalsIgnoreCase(url)) {
						return;
					} else if (backList.get(i).isCurrent == true) {
						break;
					}
				}

				// When the current entry is not last, everything after it is removed first; for
				// example, [A, B*, C, D] becomes [A, B*] before E is added. If no entry is
				// current, selected stays -1 and nothing is removed.
				if (!backList.get(backList.size() - 1).isCurrent) {
					int selected = -1;
					for (int i = 0; i < backList.size(); i++) {
						if (backList.get(i).isCurrent == true) {
							selected = i;
						}
						if (selected != -1) {
							for (int j = backList.size() - 1; j > selected; j--) {
								backList.remove(j);
							}
							break;
						}
					}
				}
				// The comparison ignores case; when the last entry differs, every flag is cleared
				// and the URL is appended as the only current entry, so [A, B*] plus E gives [A,
				// B, E*].
				if (!backList.get(backList.size() - 1).url.equalsIgnoreCase(url)) {
					for (int i = 0; i < backList.size(); i++) {
						backList.get(i).isCurrent = false;
					}
					xkStruct.BackListData data = new xkStruct.BackListData();
					data.isCurrent = true;
					data.index = tabId;
					data.url = url;

					backList.add(data);
				}
			} else {
				xkStruct.BackListData data = new xkStruct.BackListData();
				data.isCurrent = true;
				data.index = tabId;
				data.url = url;

				backList.add(data);
			}
		}

		// Clears moving on every path that reaches the end.
		SetIsMove(false);
	}

	private class xkWebViewClient extends WebViewClient {
		/**
		 * startedUrl is the last page-start URL. pendingUrl is set when an overridden link differs
		 * from it, and until a finish arrives for that URL, other finishes are kept out of
		 * backList. For example, start A, override to B, then a finish for A is skipped.
		 */
		String startedUrl = null;
		String pendingUrl = null;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			startedUrl = url;

			pageLoading = true;

			loading = true;

			// A shared progress view owned by Activity_Main; it is shown here and hidden again in
			// onPageFinished.
			Activity_Main.loadingProgress.setVisibility(View.VISIBLE);

			handler.sendEmptyMessage(515);
			handler.sendEmptyMessage(518);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			pageLoading = false;

			loading = false;

			if (pendingUrl == null) {
				SetIsMove(false);
				updateBackList(url);
			} else if (url.equalsIgnoreCase(pendingUrl)) {
				SetIsMove(false);
				updateBackList(url);
				pendingUrl = null;
			}

			Activity_Main.loadingProgress.setVisibility(View.INVISIBLE);

			// Updated for every finished page, even when backList was left unchanged.
			currentUrl = url;
			// The title and URL travel in an xkHistoryParcel under the "HistoryItem" key of the
			// message bundle.
			Bundle bundle = new Bundle();
			xkHistoryParcel history = new xkHistoryParcel();
			handler.sendEmptyMessage(516);
			history.set_strTitle(view.getTitle());
			history.set_strUrl(url);
			bundle.putParcelable("HistoryItem", history);
			Message msg = handler.obtainMessage();
			msg.obj = bundle;

			// hands the finished page over to the history
			msg.what = 510;
			handler.sendMessage(msg);
			xkMan.isAutoUrlListShown = false;
			
			// Every finished page is passed to the service together with the app's package name.
			ServiceClass.startServiceDetectSite(getContext(), getContext().getPackageName(), url);

			// Writes the session's cookies to storage after each page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view,
				final SslErrorHandler sslHandler, SslError error) {

			String Error_Messages = "";
			// Picks the dialog text by primary error: the first four kinds share one message, an
			// invalid date has its own, and any other kind gets the default; a question about
			// going on is appended to each.
			switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID: // 0
				Error_Messages = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.";
				break;
			case SslError.SSL_EXPIRED: // 1
				Error_Messages = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.";
				break;
			case SslError.SSL_IDMISMATCH: // 2
				Error_Messages = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.";
				break;
			case SslError.SSL_UNTRUSTED: // 3
				Error_Messages = "이 사이트의 보안 인증서는 신뢰할 수 없습니다.";
				break;
			case SslError.SSL_DATE_INVALID: // 4
				Error_Messages = "유효기간이 지난 인증서 입니다.";
				break;
			default:
				Error_Messages = "보안 인증서에 오류가 있습니다.";
			}
			Error_Messages += "\n 계속 진행 하시겠습니까?";

			String errorUrl = error.getUrl();
			// The host is null when the error carries no URL, and then the dialog is always shown.
			final String errorHost = errorUrl != null ? Uri.parse(errorUrl)
					.getHost() : null;

			// A dialog is skipped only when this client already accepted an error for the same
			// host, compared without case. Accepting proceeds and remembers that host; closing
			// cancels the load.
			if (!sslAccepted || errorHost == null
					|| !errorHost.equalsIgnoreCase(sslAcceptedHost)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setMessage(Error_Messages);
				builder.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								sslHandler.proceed();
								sslAccepted = true;
								sslAcceptedHost = errorHost;
							}
						});
				builder.setNegativeButton("닫기",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								sslHandler.cancel();
							}
						});
				builder.show();
			} else {
				sslHandler.proceed();
			}
		}

		/**
		 * Held by each tab's own client instance, so an acceptance in one tab does not carry to
		 * another.
		 */
		private boolean sslAccepted = false;
		private String sslAcceptedHost = null;

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// Sent for every error, before the code is checked.
			handler.sendEmptyMessage(513);
			// The listed codes end without a dialog; any other code shows its description and
			// number. In both cases the failing URL is then removed from stored history.
			switch (errorCode) {
			case WebViewClient.ERROR_UNKNOWN:
			case WebViewClient.ERROR_HOST_LOOKUP:
			case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
			case WebViewClient.ERROR_AUTHENTICATION:
			case WebViewClient.ERROR_PROXY_AUTHENTICATION:
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_IO:
			case WebViewClient.ERROR_TIMEOUT:
			case WebViewClient.ERROR_REDIRECT_LOOP:
			case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
			case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
			case WebViewClient.ERROR_BAD_URL:
			case WebViewClient.ERROR_FILE:
			case WebViewClient.ERROR_FILE_NOT_FOUND:
			case WebViewClient.ERROR_TOO_MANY_REQUESTS:

				break;
			default:
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setPositiveButton(
						xkMan.GetContext().getString(R.string.SB_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
						   }
					    });
				builder.setMessage("Unknown Error : " + description
						+ "\nError Code : " + errorCode);
				builder.show();

				break;
			}

			xkDBMan.DeleteHistory(failingUrl);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {

			SetIsMove(false);
			// Records the link target when it differs from the page that started, so
			// onPageFinished waits for it.
			if (startedUrl != null) {
				if (!startedUrl.equalsIgnoreCase(url)) {
					pendingUrl = url;
				}
			}

			// URLs that URLUtil rejects never reach the WebView, because this branch returns true.
			// sms and mailto open an ACTION_VIEW activity, intent: URIs are parsed and started,
			// and any other scheme is dropped with no action.
			if (!URLUtil.isValidUrl(url)) {
				Uri uri = Uri.parse(url);
				if ("sms".equalsIgnoreCase(uri.getScheme())
						|| "mailto".equalsIgnoreCase(uri.getScheme())) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					try {
						intent.setData(uri);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						xkMan.GetContext().startActivity(intent);

					} catch (android.content.ActivityNotFoundException anfe) {
						anfe.printStackTrace();
						Toast.makeText(
								activity,
								ListItem_WebTab.this.getResources().getString(
										R.string.SB_AppNotFound),
								Toast.LENGTH_SHORT).show();
					}
				} else if ("intent".equalsIgnoreCase(uri.getScheme())) {
					Intent intent = null;
					try {
						intent = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
						// a page may open an app only as a browsable link, never a named component
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// The target package is handed to xkMan before the activity starts.
						xkMan.SetExceptPackage(intent.getPackage());
						
						xkMan.GetContext().startActivity(intent);

					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (ActivityNotFoundException e) { 

						if (intent != null && intent.getPackage() != null) {
							Toast.makeText(
									activity,
									ListItem_WebTab.this
											.getResources()
											.getString(
													R.string.SB_AppNotFoundToMarket),
									Toast.LENGTH_SHORT).show();

							String marketUrl = String.format(
									"market://details?id=%s",
									intent.getPackage());
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW);

							marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							marketIntent.setData(Uri.parse(marketUrl));
							xkMan.GetContext().startActivity(marketIntent);
						} else {
							Toast.makeText(
									activity,
									ListItem_WebTab.this
											.getResources()
											.getString(
													R.string.SB_AppNotFound),
									Toast.LENGTH_SHORT).show();
						}

					}
				}
				return true;
			} else {
				Uri uri = Uri.parse(url);
				if ("play.google.com".equalsIgnoreCase(uri.getHost())
						&& "/store/apps/details".equalsIgnoreCase(uri.getPath())) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					marketIntent.setData(Uri.parse("market://details?id="
							+ uri.getQueryParameter("id")));
					xkMan.GetContext().startActivity(marketIntent);
					return true;
				}
			}

			// Returning false lets the WebView load the URL itself.
			return false;
		}

		/**
		 * Does nothing; the tab's history comes only from updateBackList.
		 */
		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
		}

	}

	public xkWebView getView() {
		return webView;
	}

	/**
	 * Returns the isCurrent entry's URL, or currentUrl when the list is null or no entry is
	 * current.
	 */
	public String GetBackCurUrl() {
		if (backList == null)
			return currentUrl;

		for (int i = 0; i < backList.size(); i++) {
			if (backList.get(i).isCurrent == true) {
				return backList.get(i).url;
			}
		}

		return currentUrl;
	}

	public ArrayList<xkStruct.BackListData> GetBackList() {
		return backList;
	}

	public void SetBackList(int key) {
		backList = xkDBMan.SelectBackListRefresh(key);
	}

	/**
	 * Replaces the stored rows: all rows for tabId are deleted, then the whole list is written.
	 */
	public void InsertBackList() {
		xkDBMan.DeleteBackList(tabId);
		xkDBMan.InsertBackList(backList);
	}

	public void SetCurrentUrl(String url) {
		currentUrl = url;
	}

	/**
	 * currentUrl takes priority; the WebView's own URL is used only while currentUrl is null.
	 */
	public String GetCurrentUrl() {
		if (currentUrl != null) {
			return currentUrl;
		} else {
			return webView.getUrl();
		}
	}

	public String GetCurrentTitle() {
		return webView.getTitle();
	}

	public void SetCurItem(boolean isCurItem) {
		this.curItem = isCurItem;
	}

	public void SetId(int id) {
		tabId = id;
	}

	public int GetId() {
		return tabId;
	}

	public void SetIsMove(boolean isMove) {
		moving = isMove;
	}

	public boolean IsLoading() {
		return loading;
	}

	public void Reload() {
		webView.reload();
		// Set after reload() is called; SetIsMove(false) clears it.
		SetIsMove(true);
	}

	public void Stop() {
		webView.stopLoading();
	}

	public boolean isDesktopMode() {
		return desktopMode;
	}

	/**
	 * Switches the user agent and then reloads the address that SB_DeskTopUrlCutter returns for
	 * the current page, but only when that result is not empty.
	 */
	public void SetDesktopMode(boolean desktopMode) {
		this.desktopMode = desktopMode;
		if (desktopMode) {
			String newUserAgent = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
			webView.getSettings().setUserAgentString(newUserAgent);
		} else {
			webView.getSettings().setUserAgentString(defaultUserAgent);
		}

		String webUrl = xkMan.SB_DeskTopUrlCutter(webView.getUrl());

		if (webUrl != null && !webUrl.equalsIgnoreCase("")) {
			webView.loadUrl(webUrl);
		}

	}

	public void RefreshSetting() {
		webView.getSettings().setGeolocationEnabled(xkInfo.IsUseLocationPermit());
	}

	public ValueCallback<Uri> GetCallBack() {
		// The upload callback is kept on the WebView's uploadMessage field.
		return webView.uploadMessage;
	}

	public void SetCallBack(ValueCallback<Uri> callback) {
		webView.uploadMessage = callback;
	}

	/**
	 * Stops any load first. A one-entry list with no current flag just gets the flag, with no
	 * load. Otherwise the flag moves back one entry and that URL loads, so [A, B*] becomes [A*,
	 * B]; the page that finishes then matches the current entry and adds nothing. Callers check
	 * CanGoBack first, since the loop steps to index i - 1.
	 */
	public void GoBack() {
		if (backList == null)
			return;
		Stop();
		if (backList.size() == 1 && !backList.get(0).isCurrent) {
			backList.get(0).isCurrent = true;
			return;
		}
		for (int i = 0; i < backList.size(); i++) {
			if (backList.get(i).isCurrent) {
				backList.get(i).isCurrent = false;
				backList.get(i - 1).isCurrent = true;
				LoadUrl(backList.get(i - 1).url);
				break;
			}
		}
	}

	public void GoForward() {
		// The bound stops before the last index, so i + 1 stays in range; with no current entry
		// nothing happens. backList must already be set.
		for (int i = 0; i < backList.size() - 1; i++) {
			if (backList.get(i).isCurrent) {
				backList.get(i).isCurrent = false;
				backList.get(i + 1).isCurrent = true;
				LoadUrl(backList.get(i + 1).url);
				break;
			}
		}
	}

	/**
	 * Returns true when a full-screen video was playing and the back press only left it.
	 */
	public boolean LeaveFullscreen() {
		// The && means chromeClient.onBackPressed runs only while a video is fullscreen.
		return webView.isVideoFullscreen() && chromeClient.onBackPressed();
	}

	/**
	 * True when the list is not empty and its first entry is not current, which includes a list
	 * with no current entry.
	 */
	public boolean CanGoBack() {
		if (backList == null)
			return false;

		if (backList.size() < 1) {
			return false;
		} else {
			return !backList.get(0).isCurrent;
		}
	}

	/**
	 * True only when some entry is current and it is not the last one; [A, B*] gives false, [A*,
	 * B] gives true.
	 */
	public boolean CanGoForward() {
		if (backList == null)
			return false;

		if (backList.size() < 1) {
			return false;
		} else {
			int selected = -1;
			for (int i = 0; i < backList.size(); i++) {
				if (backList.get(i).isCurrent) {
					selected = i;
					break;
				}
			}

			if (selected == -1 || selected == backList.size() - 1) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Leaves any custom fullscreen view before destroying the WebView; both steps are skipped if
	 * their object is null.
	 */
	public void onDestroy() {
		if (chromeClient != null)
			chromeClient.onHideCustomView();
		if (webView != null)
			webView.destroy();
	}
}
