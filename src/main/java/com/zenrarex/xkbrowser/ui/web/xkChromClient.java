/*
 * Handles the browser-chrome callbacks of one xkWebView: file chooser requests, geolocation
 * prompts, page progress and icons, storage quotas and fullscreen video. Most work is handed to
 * the Handler given in the constructor as messages with numeric what codes, with an intent, bundle
 * or orientation in obj, so the owning screen acts on them. Fullscreen state is shared by
 * fullscreen, customView and customViewCallback. onShowCustomView sets these fields and swaps the
 * two containers. onHideCustomView undoes the swap; it is reached from WebView, from video
 * completion, from onBackPressed and from the web view's JavaScript end notice.
 */
package com.zenrarex.xkbrowser.ui.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.zenrarex.xkbrowser.ui.Activity_Main;
import com.zenrarex.xkbrowser.xkHistoryParcel;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkMan;

public class xkChromClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{
	private WebChromeClient.CustomViewCallback customViewCallback;
	private View customViewContainer;
	private ViewGroup contentContainer;
	private FrameLayout customView;
	private View loadingProgressView;
	private xkWebView webView;
	/**
	 * True between onShowCustomView and onHideCustomView; guards the hide path so a second hide
	 * does nothing.
	 */
	private boolean fullscreen;
	private Context context = null;
	private Handler handler = null;
	/**
	 * Shared by the checkbox listener and the dialog buttons of the geolocation prompt, and reset
	 * to true for each new prompt.
	 */
	private boolean rememberChoice = true;
	
	public xkChromClient(Context context, View customViewContainer, ViewGroup contentContainer, View loadingProgressView, xkWebView webView, Handler handler) {
		this.customViewContainer = customViewContainer;
		this.contentContainer = contentContainer;
		this.loadingProgressView = loadingProgressView;
		this.webView = webView;
		fullscreen = false;

		this.context = context;
		this.handler = handler;
	}
	// file upload
	public void openFileChooser(ValueCallback<Uri> uploadFile) {
		// All three overloads funnel into openChooser. The no-type form accepts any MIME type, and
		// the capture hint of the third form is dropped.
		openChooser(uploadFile, "*/*");
	}

	public void openFileChooser(ValueCallback<Uri> uploadFile, String accept_type) {
		openChooser(uploadFile, accept_type);
	}

	public void openFileChooser(ValueCallback<Uri> uploadFile, String accept_type, String capture) {
		openChooser(uploadFile, accept_type);
	}

	/**
	 * WebView from API 21 calls this instead of openFileChooser; the one chosen file is handed on
	 * as an array.
	 */
	@Override
	public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
		openChooser(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri uri) {
				// A null pick is reported as null rather than as an empty array; otherwise the
				// single file is wrapped in a one-element array.
				filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
			}
		}, "*/*");
		// Returning true tells WebView that filePathCallback will be answered, here through the
		// wrapper stored on the web view.
		return true;
	}

	public void openChooser(ValueCallback<Uri> uploadFile, String accept_type) {
		// Only one pending callback is kept; a second request before the first is answered
		// overwrites it.
		webView.uploadMessage = uploadFile;   
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(accept_type);

		// The picker is not started here; the intent is sent to the handler as message 521.
		Message msg = handler.obtainMessage();
		msg.obj = intent;
		msg.what = 521;
		handler.sendMessage(msg);
	}
	
	// 위치 공유 취득
	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		 // The dialog buttons answer their own prompt's callback and origin, so a later prompt
		 // does not take over an open dialog.
		 
		 View view = View.inflate(context, R.layout.sb_listitem_simple_cb_item, null); 
		 CheckBox rememberM = (CheckBox) view.findViewById(R.id.cb_Remember);
		 rememberM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                rememberChoice = isChecked;  // Remember checkbox value updated
            }
		 });
		 rememberM.setChecked(true);
		 rememberM.setText(context.getResources().getString(R.string.SB_Location_Desc));

		 rememberChoice = true;
		 String permissionText = context.getResources().getString(R.string.SB_LocationPermission);
		 // The message names the requesting origin, which may be a frame from another site.
		 String host = xkMan.SB_MainUrlCutter(origin);

		 // Host and permission text are joined without a separator, so any space between them must
		 // come from the resource text.
		 String message = host + permissionText;
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder.setMessage(message).setCancelable(true);
		 builder.setView(view);
		 builder.setPositiveButton(context.getResources().getString(R.string.SB_OK), new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 // The third argument asks WebView to retain the decision for this origin when the
				 // box stays checked.
				 callback.invoke(origin, true, rememberChoice);
			 }
		 })
		.setNegativeButton(context.getResources().getString(R.string.SB_CANCEL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.invoke(origin, false, rememberChoice);
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// The alert is not shown; confirming it lets the page's script go on.
		result.confirm();
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		super.onProgressChanged(view, progress);
		// Writes to Activity_Main's static progress bar directly, so that field must be set before
		// any page loads.
		Activity_Main.loadingProgress.setProgress(progress);
	}
	
	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
		
		xkHistoryParcel item = new xkHistoryParcel();
		Bundle bundle = new Bundle();
		
		// A history item is sent as message 510 only when both title and URL are non-null; the
		// icon is optional.
		if (view.getTitle() != null) {
			item.set_strTitle(view.getTitle());
			
			if (view.getUrl() !=null) {
				if (icon != null) {
					item.set_bmIcon(icon);
				}
				item.set_strUrl(view.getUrl());
				
				bundle.putParcelable("HistoryItem", item);
				Message msg = handler.obtainMessage();
				msg.what = 510;
				msg.obj = bundle;
				handler.sendMessage(msg);
			}
			
			// Checked whenever the title is non-null, even without a URL; sends the empty message
			// 514.
			if (xkMan.bookmarkUpdateData.updated) {
				handler.sendEmptyMessage(514);	
			}
		}
	}

	public boolean isVideoFullscreen() {
		return fullscreen;
	}

	public interface ToggledFullscreenCallback {
		public void toggledFullscreen(boolean fullscreen);
	}
	private ToggledFullscreenCallback toggledFullscreenCallback;

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only FrameLayout views are handled. Any other view is ignored, fullscreen stays false
		// and the callback is not stored.
		if (view instanceof FrameLayout) {
			Message msg = handler.obtainMessage();
			msg.what = 526;
			// The orientation change is requested through message 526, since this class holds only
			// a Context.
			msg.obj = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			handler.sendMessage(msg);
			
			FrameLayout viewM = (FrameLayout) view;
			View videoView = viewM.getFocusedChild();
			fullscreen = true;
			customView = viewM;
			customViewCallback = callback;
			customViewContainer.setVisibility(View.INVISIBLE);
			// Width matches the parent and height is taken from xkMan.screenHeight.
			contentContainer.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, xkMan.screenHeight));
			contentContainer.setVisibility(View.VISIBLE);

			if (videoView instanceof VideoView) {
				VideoView videoViewM = (VideoView) videoView;
				// These listeners let completion and errors leave fullscreen, and let onPrepared
				// hide the loading view.
				videoViewM.setOnPreparedListener(this);
				videoViewM.setOnCompletionListener(this);
				videoViewM.setOnErrorListener(this);
			} else {
				// Taken only when JavaScript is on and the focused child is a SurfaceView. The
				// script adds an ended listener to the first video element, at most once per
				// element through _ytrp_html5_video_last. That listener calls the
				// _VideoEnabledWebView interface registered by xkWebView.
				if (webView != null && webView.getSettings().getJavaScriptEnabled() && videoView instanceof SurfaceView) {
					// report the end of an HTML5 video back through the JavaScript interface
					String strJSFunc = "javascript:";
					strJSFunc += "var _ytrp_html5_video_last;";
					strJSFunc += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
					strJSFunc += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last){";
					strJSFunc += "_ytrp_html5_video_last = _ytrp_html5_video;";
					strJSFunc += "function _ytrp_html5_video_ended(){";
					strJSFunc += "_VideoEnabledWebView.notifyVideoEnd()";
					strJSFunc += "}";
					strJSFunc += "_ytrp_html5_video.addEventListener('ended',_ytrp_html5_video_ended);";
					strJSFunc += "}";
					webView.loadUrl(strJSFunc);
				}
			}

			if (toggledFullscreenCallback != null) {
				toggledFullscreenCallback.toggledFullscreen(true);
			}
		}
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// The requested orientation is dropped, so fullscreen always asks for landscape.
		onShowCustomView(view, callback);
	}
	
	@Override
	public void onHideCustomView() {
		if (fullscreen){
			fullscreen = false;
			contentContainer.setVisibility(View.INVISIBLE);
			contentContainer.removeView(customView);
			customViewContainer.setVisibility(View.VISIBLE);
			
			Message msg = handler.obtainMessage();
			msg.what = 526;
			msg.obj = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			handler.sendMessage(msg);

			// Skipped when the callback's class name contains ".chromium"; otherwise WebView is
			// told that the custom view is gone.
			if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium")) {
				customViewCallback.onCustomViewHidden();
			}
			if (toggledFullscreenCallback != null) {
				toggledFullscreenCallback.toggledFullscreen(false);
			}
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// Made visible each time it is requested, and hidden again in onPrepared once the video is
		// ready.
		if (loadingProgressView != null) {
			loadingProgressView.setVisibility(View.VISIBLE);
			return loadingProgressView;
		} else {
			return super.getVideoLoadingProgressView();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion, and errors through onError returning false, end fullscreen the same way as
		// the back key.
		onHideCustomView();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
	    return false; // By returning false, onCompletion() will be called
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (loadingProgressView != null) {
			loadingProgressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// Doubles the quota each time, e.g. 5 MB becomes 10 MB, or more when the new database's
		// estimated size needs it (a current quota of 0 becomes that size).
		quotaUpdater.updateQuota(Math.max(currentQuota * 2, currentQuota + estimatedSize));
	}

	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		// Doubles what is already used, so 8 MB used gives a 16 MB quota, or more when spaceNeeded
		// does not fit in that.
		quotaUpdater.updateQuota(Math.max(totalUsedQuota * 2, totalUsedQuota + spaceNeeded));
	}
	
	/**
	 * True means the press was used to leave fullscreen; false leaves normal back handling to the
	 * caller.
	 */
	public boolean onBackPressed() {
		if (fullscreen) {
			onHideCustomView();
			return true;
		} else {
			return false;
	    }
	}
	
}
