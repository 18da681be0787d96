/*
 * Runs the main browser screen: a pager of web-view tabs under a top bar that holds a URL box with
 * autocomplete, a tab-count button, a menu button and reload/stop buttons. Tabs, adapters and this
 * class talk through one Handler, whose integer message codes drive tab selection, history
 * recording, button state and menu actions. A BroadcastReceiver handles tab deletion, setting
 * refresh, exit and download events. Tab state goes to xkDBMan on pause, before leaving for the
 * tab list and whenever a tab is created, and currentTab is the shared pointer most paths read,
 * null after tabs are deleted. Touch gestures slide the top bar in and out by scrolling the root
 * layout, using heights measured on first window focus.
 */
package com.zenrarex.xkbrowser.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zenrarex.xk.commonlib.legacy.XKActivity;
import com.zenrarex.xkbrowser.ui.setting.Activity_Setting;
import com.zenrarex.xkbrowser.ui.tablist.Activity_ListTab;
import com.zenrarex.xkbrowser.ui.tabs.Activity_Tabs;
import com.zenrarex.xkbrowser.ui.web.xkWebView;
import com.zenrarex.xkbrowser.xkHistoryParcel;
import com.zenrarex.xkbrowser.xkSafeFileMan;
import com.zenrarex.xkbrowser.xkStruct.AutoUrlData;
import com.zenrarex.xkbrowser.xkStruct.HistoryData;
import com.zenrarex.xkbrowser.xkStruct.StateTabListData;
import com.zenrarex.xkguard.R;
import com.zenrarex.xk.commonlib.xkVerCheck;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class Activity_Main extends XKActivity implements OnGestureListener, OnClickListener, OnTouchListener, OnItemClickListener {
	/**
	 * Extra string of the last long-pressed hit-test result, set in onCreateContextMenu; the menu
	 * item listener reads it when an item is chosen, so it is the link or image URL that opened
	 * the menu.
	 */
	private String linkUrl = null;

	/**
	 * Built anew by buildMoreMenu on every menu button click and null until the first one, which
	 * is why each dismiss path checks it for null.
	 */
	private PopupWindow menuPopup = null;
	private ListView menuList = null;
	/**
	 * Its item count bounds the positions that message 522 passes on to onMenuClick.
	 */
	private Layout_Main_Menu menuAdapter = null;

	private ImageButton tabListButton = null;
	private ImageButton moreMenuButton = null;
	private ImageButton reloadButton = null;
	private ImageButton stopButton = null;

	private  AutoCompleteTextView urlInput = null;
	private Layout_AutoInput autoInputAdapter = null;

	private TextView tabCountText = null;
	private ImageView tabCountIcon = null;

	/**
	 * Holds one page per tab; swiping is turned off in initViews, so tabs change only through
	 * setCurrentItem calls in this class.
	 */
	private SwitchViewPager bodyPager = null;
	private Layout_WebBody webBodyAdapter = null;
	/**
	 * The tab that menu actions, history recording, state saves and the context menu act on;
	 * receiver actions that delete tabs set it to null, so most readers check it first.
	 */
	private ListItem_WebTab currentTab = null;

	/** 자동 슬라이드 제스쳐 관련 변수 **/
	private GestureDetector gestureDetector = null;
	/**
	 * Visible part of the top bar in pixels, from 0 (hidden) to xkMan.topLayoutHeight (fully
	 * shown); onScroll moves it and onTouchEvent snaps it to one end when the finger lifts.
	 */
	private int scrollOffset = 0;

	private RelativeLayout topLayout = null;
	private RelativeLayout rootLayout = null;

	/**
	 * Set only when a recorded URL also passes URLUtil.isValidUrl; a page reported with this same
	 * URL again is not written to history a second time.
	 */
	private String lastHistoryUrl = null;
	/**
	 * URL to write into the URL box once the user stops editing, held while the box has focus or
	 * the autocomplete list is open so page updates don't overwrite typing; an empty string means
	 * nothing is pending.
	 */
	private String pendingUrl = null;
	/**
	 * Root layout height measured on first window focus; the toolbar show and hide paths size the
	 * root layout relative to it.
	 */
	private int fullHeight = 0;
	private HistoryData historyData = new HistoryData();
	/**
	 * Reused record for saving tab state; initViews replaces it with the stored row when it
	 * restores a tab.
	 */
	private StateTabListData stateData = new StateTabListData();

	/**
	 * Assigned from the layout in initViews each time an instance is created, so it refers to the
	 * progress bar of the latest instance.
	 */
	public static ProgressBar loadingProgress = null;


	/**
	 * Set by the global layout listener when the visible frame is over 100 px shorter than the
	 * root view; while true, toolbar gestures are ignored and touches are consumed.
	 */
	private boolean keyboardShown = false;
	/**
	 * Set by message 526 when landscape is requested; while true the gesture detector gets no
	 * events and the top bar stays hidden.
	 */
	private boolean landscapeLocked = false;
	/**
	 * True from message 515, which shows the stop button, until 516 shows reload again; while true
	 * any scroll only shows the full toolbar.
	 */
	private boolean loadingStopped = false;
	/**
	 * When true, the next message 510 records no history; message 510 clears it at its end unless
	 * it leaves early.
	 */
	private boolean skipHistory = false;
	/**
	 * Set when an autocomplete item is picked so message 518 hides the keyboard even though the
	 * list is still reported as shown.
	 */
	private boolean itemClicked = false;
	private boolean sizeInitialized = false;
	/**
	 * Set on RESULT_OK in onActivityResult and cleared at the end of onResume, so the resume that
	 * follows a result skips rebuilding the back list.
	 */
	private boolean resultReceived = false;
	/**
	 * With xkMan.blockXUcc set, onResume reloads the current tab only while this is true; bookmark
	 * or history results and cancelled screens clear it, and every menu action sets it again.
	 */
	private boolean reloadOnResume = true;
	/**
	 * Starts true so the first tab selection or resume calls resumeTimers; onPause sets it back,
	 * keeping pause and resume calls paired.
	 */
	private boolean timersPaused = true;
	/**
	 * Mirrors the URL box focus; while it is focused, message 510 leaves the typed text alone.
	 */
	private boolean urlFocused = false;


	/**
	 * The no-argument constructor binds this handler to the looper of the thread constructing the
	 * activity, so every case below runs there and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Stops the tab, then, when the message carries a number, loads a fixed page in its
			// place: 3 picks one page (the same for every locale), 2 picks another that gets a
			// language parameter outside the ko locale; other numbers load nothing. The page load
			// is kept out of history through skipHistory.
			case 1 :
				currentTab.Stop();
				if (msg.obj != null && !msg.obj.toString().equalsIgnoreCase("")) {
					skipHistory = true;
					// The message object must read as an integer; any other text makes parseInt
					// throw NumberFormatException.
					int index = Integer.parseInt(msg.obj.toString());
					if (index == 3) {
						if (xkMan.GetSystemLocale().equalsIgnoreCase("ko")) {
							currentTab.getView().loadUrl("http://block.filterservice.example/block");
						} else {
							currentTab.getView().loadUrl("http://block.filterservice.example/block");
						}
					} else if (index == 2) {
						if (xkMan.GetSystemLocale().equalsIgnoreCase("ko")) {
							currentTab.getView().loadUrl("http://block.filterservice.example/safe_ucc.php");
						} else {
							currentTab.getView().loadUrl("http://block.filterservice.example/safe_ucc.php?lang=en");
						}
					}
					// Finds the entry flagged isCurrent and removes it and every later entry, from
					// the end down. With 5 entries and the current one at index 2, entries 4, 3
					// and 2 are removed, leaving 0 and 1; the outer loop then stops because the
					// size shrank.
					for (int i=0; i<currentTab.GetBackList().size(); i++){
						if (currentTab.GetBackList().get(i).isCurrent){
							for (int j=currentTab.GetBackList().size()-1; j>=i; j--){
								currentTab.GetBackList().remove(j);
							}
						}
					}
				}
				break;
			// Runs after a page update: puts the tab's URL in the box and records history. While
			// the autocomplete list is open it only stores the URL in pendingUrl and returns,
			// which also leaves skipHistory unchanged.
			case 510 :
				if (currentTab != null) {
					if (xkMan.isAutoUrlListShown) {
						pendingUrl = currentTab.GetCurrentUrl();
						return;
					}
					// The box is overwritten only while the user isn't editing it; message 518
					// then hides the keyboard.
					if (!urlFocused) {
						urlInput.setText(currentTab.GetCurrentUrl());
						handler.sendEmptyMessage(518);
					}

					if (!skipHistory) {
						if (msg.obj != null) {
							// The message object is a Bundle holding an xkHistoryParcel under
							// "HistoryItem"; a blank URL or title exits the switch, skipping the
							// skipHistory reset below.
							Bundle bundle = (Bundle) msg.obj;
							xkHistoryParcel historyItem = bundle.getParcelable("HistoryItem");
							if (historyItem.get_strUrl() == null || historyItem.get_strUrl().equals("") || historyItem.get_strTitle() == null || historyItem.get_strTitle().equals("")) {
								break;
							}

							historyData.url = historyItem.get_strUrl().trim();
							historyData.title = historyItem.get_strTitle().trim();

							// Comparing with lastHistoryUrl drops back-to-back reports of the same
							// page, so a page reported twice is stored once.
							if (!historyData.url.equals(lastHistoryUrl)) {
								if(!historyData.title.equals("")){
									xkDBMan.InsertHistory(historyData);
									// Url 자동완성을 위해 따로 테이블에 저장
									if (URLUtil.isValidUrl(historyData.url)){
										lastHistoryUrl = historyData.url;
										AutoUrlData autoData = new AutoUrlData();
										autoData.title = historyData.title;
										// The auto-URL table gets the title with the form of the
										// URL returned by xkMan.SB_MainUrlCutter, not the full
										// history URL.
										autoData.url = xkMan.SB_MainUrlCutter(historyData.url);
										xkDBMan.InsertAutoUrl(autoData);
									}
									Bitmap historyItemImg = historyItem.get_bmIcon();
									// Pages with no icon get the blank drawable, so every history
									// entry saved through xkSafeFileMan has an image.
									if (historyItemImg == null) {
										historyItemImg = BitmapFactory.decodeResource(getResources(), R.drawable.sb_ic_blank);
									}
									xkSafeFileMan.SetHistoryItem(historyItemImg, historyItem.get_strUrl());
								}
							}
						}
					}
				}
				skipHistory = false;
				break;
			case 511 :
				// Selects the tab at the position carried as text in the message object: clears
				// the current flag of every tab, marks the new one, moves the pager without
				// animation and reloads its back list by tab id, then posts 510 to refresh the URL
				// box.
				int startLocation = Integer.parseInt(msg.obj.toString());
				webBodyAdapter.SetAllCurItemFalse();
				currentTab = webBodyAdapter.getView(startLocation);
				currentTab.SetCurItem(true);
				bodyPager.setCurrentItem(startLocation, false);
				currentTab.SetBackList(currentTab.GetId());
				currentTab.onSizeChanged(0, 0, 0, 0);
				if (currentTab.isDesktopMode()) { // 데스크톱 모드인 탭을 선택하면 재설정
					currentTab.SetDesktopMode(true);
				}
				// Timers are resumed only when the last onPause paused them, keeping pauseTimers
				// and resumeTimers paired.
				if (timersPaused) {
					currentTab.getView().resumeTimers();
					currentTab.getView().onResume();
					timersPaused = false;
				}
				registerForContextMenu(currentTab.getView());
				handler.sendEmptyMessage(510);
				break;
			case 512 :
				// Clears the current flag of every tab before addBlankTab marks the new one.
				webBodyAdapter.SetAllCurItemFalse();
				addBlankTab();
				break;
			case 513 :
				skipHistory = true;
				break;
			case 514 :
				// Takes the URL from the shared xkMan.bookmarkUpdateData record; when a bookmark
				// exists for it, the current tab's view is captured and stored as that bookmark's
				// image. The record is then reset, though an empty URL returns before the reset.
				if (xkMan.bookmarkUpdateData.url.equals("")) {
					return;
				}
				String bookMarkUrl = xkMan.bookmarkUpdateData.url.trim();
				if (xkDBMan.hasBookMark(bookMarkUrl)) {
					xkSafeFileMan.ReadyBookMarkItem(currentTab.getRootView(), currentTab.getView());
					xkSafeFileMan.SetBookMarkItem(bookMarkUrl);
				}
				xkMan.bookmarkUpdateData.updated = false;
				xkMan.bookmarkUpdateData.url = "";
				break;
			case 515 :
				// A load has started: pendingUrl is cleared so the finished page's URL can reach
				// the box, the stop button replaces reload, and the toolbar is shown in full.
				pendingUrl = "";
				reloadButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				showToolbar();
				loadingStopped = true;
				break;
			case 516 :
				reloadButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				loadingStopped = false;
				break;
			case 517 :
				// Puts the message's URL, trimmed, into the URL box; an empty string is ignored.
				String destUrl = msg.obj.toString();
				if (destUrl.equals("") || destUrl == null) {
					return;
				}
				urlInput.setText(destUrl.trim());
				break;
			case 518 :
				// Hides the soft keyboard and moves focus to the pager. While the autocomplete
				// list is open, and no item was picked, it only stores the tab's URL in pendingUrl
				// and returns, so the list stays usable.
				if (!itemClicked && xkMan.isAutoUrlListShown) {
					pendingUrl = currentTab == null ? "" : currentTab.GetCurrentUrl();
					return;
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
				bodyPager.requestFocus();
				itemClicked = false;
				break;
			case 519 :
				autoInputAdapter.notifyDataSetChanged();
				break;
			case 520 :
				autoInputAdapter.notifyDataSetInvalidated();
				break;
			case 521 :
				// The message object is a file-picking intent; request code 300 routes the result
				// to the tab's callback in onActivityResult.
				if (msg.obj == null) {
					return;
				}
				Intent imgIntent = (Intent) msg.obj;
				startActivityForResult(Intent.createChooser(imgIntent, getString(R.string.SB_AddAttachment)), 300);
				break;
			case 522 :
				// Positions from -2 up to the menu adapter's count, inclusive, reach onMenuClick,
				// where -2 and -1 are back and forward; ids with no case there return false
				// without acting.
				int repos = Integer.parseInt(msg.obj.toString());
				if (repos >= -2 && repos <= menuAdapter.getCount()) {
					onMenuClick(repos);
				}
				break;
			case 523 :
				hideTopLayout();
				break;
			case 526 :
				// Applies the requested orientation; portrait clears landscapeLocked and shows the
				// toolbar, landscape sets it and hides the top bar, and any other value only
				// changes orientation.
				int orientation = Integer.parseInt(msg.obj.toString());
				setRequestedOrientation(orientation);
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { // 1
					landscapeLocked = false;
					showToolbar();
				} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) { // 0
					landscapeLocked = true;
					hideTopLayout();
				}
				break;
			default :
				break;
			}
		};

	};

	/**
	 * Runs when the keyboard action fires in the URL box. Text that xkMan.SB_IsURL rejects is
	 * URL-encoded and put into the search engine template at index xkMan.engine, so "cats and
	 * dogs" goes in as "cats%20and%20dogs"; empty text returns false and loads nothing.
	 */
	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String strUrl = v.getText().toString().trim();
			if (!xkMan.SB_IsURL(strUrl)) { // 검색입력을 검색엔진 URL형태로 변환
				if (strUrl.equals("")) {
					return false;
				}
				strUrl = String.format(xkMan.GetContext().getResources().getStringArray(R.array.SB_EngineQuery)[xkMan.engine], Uri.encode(strUrl));
			}
			// Clearing pendingUrl keeps the focus-loss handler from writing the old URL back over
			// the one just submitted; with no tab, a new one is opened for the URL.
			if (currentTab != null) {
				pendingUrl = "";
				currentTab.LoadUrl(strUrl);
			} else {
				openInNewTab(strUrl);
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
			bodyPager.requestFocus();
			return true;
		}
	};

	private BroadcastReceiver tabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ActionSync deletes the back list and page of the tab at "ItemPosition" and leaves no
			// current tab; -1 means no position was sent and nothing is removed.
			if (intent.getAction().equalsIgnoreCase("ActionSync")) {
				int pos = intent.getIntExtra("ItemPosition", -1);
				if(pos!=-1){
					xkDBMan.DeleteBackList(webBodyAdapter.getView(pos).GetId());
					webBodyAdapter.removeView(bodyPager, pos);
					currentTab = null;
				}
			} else if (intent.getAction().equalsIgnoreCase("DeleteAll")){
				// Removes every tab, its stored state and its back list, empties the URL box and
				// disables the tab list button.
				urlInput.setText("");
				currentTab = null;
				tabListButton.setEnabled(false);
				webBodyAdapter.removeAllViews(bodyPager);
				xkDBMan.DeleteAllState();
				xkDBMan.DeleteAllBackList();
				updateTabCount();
			} else if (intent.getAction().equalsIgnoreCase("ExitSignal")) {
				finish();
			} else if (intent.getAction().equalsIgnoreCase("SettingSync")) {
				// Each tab re-reads its settings; only the current one is reloaded.
				for (int i=0; i<webBodyAdapter.getCount(); i++) {
					ListItem_WebTab itemView = webBodyAdapter.getView(i);
					itemView.RefreshSetting();
				}
				if (currentTab != null) currentTab.Reload();
			} else if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				Toast.makeText(Activity_Main.this, getString(R.string.SB_DownloadComplete), Toast.LENGTH_SHORT).show();
			} else if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
				// Started from the receiver's context, so FLAG_ACTIVITY_NEW_TASK is set before
				// opening the system downloads list.
				Intent viewIntent = new Intent();
				viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				viewIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
				context.startActivity(viewIntent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 자동슬라이드 초기화

		gestureDetector = new GestureDetector(this, this);
		// Gesture detector, the page icon database (in the private "icons" directory) and the
		// window feature are set up before super.onCreate; requestWindowFeature must come before
		// setContentView or Android throws.
		WebIconDatabase.getInstance().open(getDir("icons", Context.MODE_PRIVATE).getPath());
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sb_activity_main);
		initViews();
	}

	private void initViews() {
		// CookieSyncManager.getInstance in onResume and onPause needs this createInstance call to
		// have run first.
		CookieSyncManager.createInstance(this);
		rootLayout = (RelativeLayout) findViewById(R.id.ll_Root);
		topLayout = (RelativeLayout) findViewById(R.id.ll_Top);
		loadingProgress = (ProgressBar) findViewById(R.id.PG_Loading);
		tabCountText = (TextView) findViewById(R.id.tv_TabCnt);
		tabCountIcon = (ImageView) findViewById(R.id.iv_TabCnt);
		bodyPager = (SwitchViewPager) findViewById(R.id.vp_Body);
		tabListButton = (ImageButton) findViewById(R.id.btn_ListTab);
		moreMenuButton = (ImageButton) findViewById(R.id.btn_moreMenu);
		reloadButton = (ImageButton) findViewById(R.id.btn_reload);
		stopButton = (ImageButton) findViewById(R.id.btn_stop);

		rootLayout.setOnTouchListener(this);
		// Detects the soft keyboard by comparing the root view height with the visible frame: with
		// a root of 1920 px and a visible frame of 1100 px, the 820 px difference exceeds 100 and
		// counts as shown. When it hides, any pending URL is written to the box and message 518
		// clears focus.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootLayout.getWindowVisibleDisplayFrame(r);
				int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
				if (heightDiff > 100) {
					// Only on the switch to shown does the root layout drop its scroll and
					// toolbar-based height and fill its parent again.
					if (!keyboardShown) {
						rootLayout.scrollTo(0, 0);
						ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
						params.width = ViewGroup.LayoutParams.MATCH_PARENT;
						params.height = ViewGroup.LayoutParams.MATCH_PARENT;
						rootLayout.setLayoutParams(params);
					}
					keyboardShown = true;
				} else {
					if (keyboardShown) {
						if (pendingUrl != null && !pendingUrl.equals("")) {
							urlInput.setText(pendingUrl);
							pendingUrl = "";
						}
						handler.sendEmptyMessage(518);
						keyboardShown = false;
					}
				}
			}
		});

		autoInputAdapter = new Layout_AutoInput(this, handler);
		urlInput = (AutoCompleteTextView) findViewById(R.id.autoTv_URL);
		urlInput.setOnEditorActionListener(editorActionListener);
		urlInput.setAdapter(autoInputAdapter);
		urlInput.setOnItemClickListener(this);
		urlInput.setSelectAllOnFocus(true);
		urlInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				urlFocused = hasFocus;
				if (hasFocus) {
					reloadButton.setVisibility(View.GONE);
					// Snapshots the tab's URL on focus so that leaving the box without submitting
					// restores it instead of leaving half-typed text.
					pendingUrl = currentTab == null ? "" : currentTab.GetCurrentUrl();
				} else {
					xkMan.isAutoUrlListShown = false;
					reloadButton.setVisibility(View.VISIBLE);
					if (pendingUrl != null && !pendingUrl.equals("")) {
						urlInput.setText(pendingUrl);
						pendingUrl = "";
					}
				}
			}
		});

		reloadButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		stopButton.setVisibility(View.GONE);

		tabListButton.setOnClickListener(this);
		tabListButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The count text sits over the button, so it copies the button's pressed state;
				// returning false lets the click still reach onClick.
				if(tabListButton.isPressed()){
					tabCountText.setPressed(true);
				} else {
					tabCountText.setPressed(false);
				}
				return false;
			}
		});

		moreMenuButton.setOnClickListener(this);

		Intent initIntent = getIntent();

		// A launch intent with both an action and data skips restoring the saved tab below.
		boolean bStartedFromApp = false;

		if (initIntent != null && initIntent.getAction() != null && initIntent.getData() != null) {
			bStartedFromApp = true;
		}

		int curId = xkInfo.GetCurrentId();
		// The adapter is built from every stored state row and the id saved by the last onPause.
		webBodyAdapter = new Layout_WebBody(this, handler, xkDBMan.SelectAllState(), curId, bStartedFromApp);
		bodyPager.setAdapter(webBodyAdapter);
		// The limit equals the tab count at start, so the ViewPager keeps that many pages on
		// either side attached.
		bodyPager.setOffscreenPageLimit(webBodyAdapter.getCount());
		bodyPager.SetSwipe(false);

		if (!bStartedFromApp) {
			// With no saved id (0) or no state row for it, a blank tab is created; otherwise the
			// saved tab is selected and its URL and desktop mode (state 1) are restored.
			if (curId == 0 || !xkDBMan.HasState(curId)) {
				addBlankTab();
			} else {
				int initIndex = webBodyAdapter.getStartPos();
				currentTab = webBodyAdapter.getView(initIndex);
				stateData = xkDBMan.SelectStateData(curId);
				if (stateData != null && stateData.url != null) {
					urlInput.setText(stateData.url);
					currentTab.SetCurrentUrl(stateData.url);
					boolean bDesktop = stateData.state == 1 ? true : false;
					if (bDesktop) {
						currentTab.SetDesktopMode(bDesktop);
					}
				}
				bodyPager.setCurrentItem(initIndex, false);
			}
		}

		if (initIntent != null && initIntent.getAction() != null && initIntent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
			handleViewIntent(initIntent);
		}
		updateTabCount();

		// Actions match those tested in tabReceiver; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("ActionSync");
		filter.addAction("DeleteAll");
		filter.addAction("ExitSignal");
		filter.addAction("SettingSync");
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(tabReceiver, filter);
	}

	private void updateTabCount() {
		// Counts of 100 or more swap the number for an icon: 99 shows "99", 100 shows only the
		// icon.
		int count = webBodyAdapter.getCount();
		if (count >= 100) {
			tabCountText.setVisibility(View.GONE);
			tabCountIcon.setVisibility(View.VISIBLE);
		} else {
			tabCountText.setVisibility(View.VISIBLE);
			tabCountIcon.setVisibility(View.GONE);
			tabCountText.setText(String.valueOf(count));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) { // long touch event
		// Builds the long-press menu for a web view: group 0 for images and group 1 for links,
		// with item ids 0 save, 1 open here, 2 open in a new tab, 3 copy. One listener serves both
		// groups by item id, reading linkUrl.
		if (v instanceof xkWebView) { // long touch 이벤트가 활성화 된 web뷰
			final xkWebView webview = (xkWebView) v;
			final String pageUrl = webview.getUrl();
			HitTestResult result = ((WebView) v).getHitTestResult();
			// Reset before the hit test so a null result leaves no URL from an earlier long press.
			linkUrl = "";
			if (result == null) {
				return;
			}
			MenuItem.OnMenuItemClickListener saveListener = new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getGroupId() == 0 || item.getGroupId() == 1) {
						if (item.getItemId() == 0) { // 이미지 저장
							Uri uri = Uri.parse(linkUrl);
							DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
							List<String> folderUrl = uri.getPathSegments();

							// The page's cookies go in the download request header so the download
							// is sent with the same cookies the page holds.
							String cookie = CookieManager.getInstance().getCookie(pageUrl);
							DownloadManager.Request request = new DownloadManager.Request(uri);

							request.addRequestHeader("Cookie", cookie); // 쿠키정보를 HEAD 에 첨부

							request.setAllowedOverRoaming(false);
							// The file name is the last path segment, or URLUtil's guess when
							// there are none, then URL-decoded.
							String strFileName = folderUrl.isEmpty() ? URLUtil.guessFileName(linkUrl, null, null) : folderUrl.get(folderUrl.size() - 1);
							try {
								strFileName = URLDecoder.decode(strFileName,"UTF-8"); // 다운로드 되는 파일이름이 인코딩된 그대로 보여지지 않도록 디코딩
							} catch (UnsupportedEncodingException | IllegalArgumentException ue) { // a lone % keeps the name as it is
								ue.printStackTrace();
							}
							// the name alone, so the image is saved inside the Downloads folder
							strFileName = new File(strFileName).getName().replaceAll("^\\.*$", "downloadfile");

							// Without external storage a dialog shows the file name and the
							// download is not queued.
							if (!xkSafeFileMan.IsExistExterStorage()) { // Not External Storage Check!!
								String strDownloadNoStorage = String.format(getResources().getString(R.string.SB_Not_ExternalStorage), strFileName);

								AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Main.this);
								builder.setTitle(getString(R.string.SB_Not_ExternalStorageTitle)).setMessage(strDownloadNoStorage)
										.setPositiveButton(getString(R.string.SB_OK), null)
										.setCancelable(true);
								AlertDialog alert = builder.create();
								alert.show();
								return false;
							}

							request.setTitle(strFileName);
							request.setDescription(linkUrl);
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, strFileName);
							// The Downloads folder is created if missing before the request is
							// queued.
							Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
							// Honeycomb and later use setNotificationVisibility; older releases
							// only have setShowRunningNotification.
							if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							} else {
								request.setShowRunningNotification(true);
							}

							request.setVisibleInDownloadsUi(true);
							downloadManager.enqueue(request);

							Toast.makeText(Activity_Main.this, getString(R.string.SB_DownloadStart), Toast.LENGTH_SHORT).show();
						} else if (item.getItemId() == 1) { // 현재탭에서 열기
							currentTab.LoadUrl(linkUrl);
						} else if (item.getItemId() == 2) { // 새창에서 열기
							openInNewTab(linkUrl);
						} else if (item.getItemId() == 3) { // 클립보드에 복사
							// Honeycomb and later use the content ClipboardManager; older releases
							// use the text one.
							if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setPrimaryClip(ClipData.newPlainText("label", linkUrl));
							} else {
								android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(linkUrl);
							}
							Toast.makeText(Activity_Main.this, getString(R.string.SB_ClipBoardCopy), Toast.LENGTH_SHORT).show(); // ClipBoard Copy
						}
					}
					return true;
				}
			};
			menu.setHeaderTitle(result.getExtra());
			linkUrl = result.getExtra();
			// Only image and link hit types get items; for other types linkUrl holds the extra but
			// no action is offered.
			if (result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
					result.getType() == HitTestResult.IMAGE_TYPE) { // 그림 다운로드 메뉴
				menu.add(0, 0, 0, getString(R.string.SB_OpenMenu_SaveImage)).setOnMenuItemClickListener(saveListener);
				menu.add(0, 1, 0, getString(R.string.SB_OpenMenu_ViewImage)).setOnMenuItemClickListener(saveListener);
				menu.add(0, 2, 0, getString(R.string.SB_OpenMenu_NViewImage)).setOnMenuItemClickListener(saveListener);
				menu.add(0, 3, 0, getString(R.string.SB_OpenMenu_CopyImage)).setOnMenuItemClickListener(saveListener);
			} else if (result.getType() == HitTestResult.SRC_ANCHOR_TYPE ||
					result.getType() == HitTestResult.ANCHOR_TYPE) {
				menu.add(1, 1, 0, getString(R.string.SB_OpenMenu_OpenLink)).setOnMenuItemClickListener(saveListener);
				menu.add(1, 2, 0, getString(R.string.SB_OpenMenu_NOpenLink)).setOnMenuItemClickListener(saveListener);
				menu.add(1, 3, 0, getString(R.string.SB_OpenMenu_CopyLink)).setOnMenuItemClickListener(saveListener);
			}
		}
	}

	/**
	 * Rebuilds the menu popup with an enabled state per row, sized two beyond the string array.
	 * Index 0 needs back history, 1 forward history, 5 a tab and a non-blank URL box, 6 a tab with
	 * a non-blank title, and 7 is disabled only while the current tab is in desktop mode; every
	 * other index is enabled.
	 */
	private void buildMoreMenu() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View popView = inflater.inflate(R.layout.sb_layout_menu, null);
		menuPopup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setAnimationStyle(-1);

		String[] menuStrings = getResources().getStringArray(R.array.SB_Main_MenuList);
		boolean[] menuStates = new boolean[menuStrings.length + 2];
		for (int i = 0; i < menuStrings.length + 2; i++) {
			if (i == 0) {
				menuStates[i] = currentTab != null && currentTab.CanGoBack();
			} else if (i == 1) {
				menuStates[i] = currentTab != null && currentTab.CanGoForward();
			} else if (i == 5) {
				if (currentTab == null || urlInput.getText().toString().trim().equals("")) {
					menuStates[i] = false;
				} else {
					menuStates[i] = true;
				}
			} else if (i == 6) {
				if (currentTab == null) {
					menuStates[i] = false;
				} else {
					String strTitle = currentTab.GetCurrentTitle();
					if (strTitle == null || strTitle.trim().equals("")) {
						menuStates[i] = false;
					} else {
						menuStates[i] = true;
					}
				}
			} else if (i == 7) {
				menuStates[i] = currentTab != null && currentTab.isDesktopMode() ? false : true;
			} else {
				menuStates[i] = true;
			}
		}

		menuAdapter = new Layout_Main_Menu(this, menuStrings, menuStates, handler);

		menuList = (ListView) popView.findViewById(R.id.lv_Popup);
		menuList.setAdapter(menuAdapter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent == null) {
			return;
		}

		if (intent.getAction() != null){
			// "AddShortCut" intents come from the launcher shortcut built by addHomeShortcut; an
			// empty URL is ignored.
			if (intent.getAction().equals("AddShortCut")) {
				String shortcutUrl = intent.getStringExtra("URL");
				if (shortcutUrl == null || shortcutUrl.equals("")) {
					return;
				}
				saveCurrentState();
				urlInput.setText(shortcutUrl);

				if (intent.getBooleanExtra("CreateTab", false)) {
					openInNewTab(shortcutUrl);
					// A position equal to the count is one past the last page; ViewPager clamps it
					// to the last page, the new tab.
					bodyPager.setCurrentItem(webBodyAdapter.getCount(), false);

					updateTabCount();

					// Clearing these extras on the activity's own intent, which onResume reads,
					// keeps onResume from opening the same shortcut again.
					getIntent().removeExtra("CreateTab");
					getIntent().removeExtra("URL");

				}
			} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) && intent.getData() != null) {
				handleViewIntent(intent);
			}
		}
	}

	/**
	 * Opens an external link in a new tab; anything URLUtil.isValidUrl rejects is ignored, and the
	 * intent's data is set to null after use.
	 */
	private void handleViewIntent(Intent intent) {
		String strExternUrl = intent.getData().toString();
		if (!URLUtil.isValidUrl(strExternUrl)) {
			return;
		}
		openInNewTab(strExternUrl);
		urlInput.setText(strExternUrl);
		intent.setData(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();

		Intent intent = getIntent(); // 바로가기로 실행된 경우 처리
		// Same shortcut handling as onNewIntent, for an activity started straight from the
		// shortcut.
		String shortcutUrl = intent != null ? intent.getStringExtra("URL") : null; // removed once its tab is open
		if (intent != null && intent.getAction() != null && intent.getAction().equals("AddShortCut")
				&& shortcutUrl != null && !shortcutUrl.equals("")) {
			saveCurrentState();
			urlInput.setText(shortcutUrl);

			if (intent.getBooleanExtra("CreateTab", false)) {
				openInNewTab(shortcutUrl);
				bodyPager.setCurrentItem(webBodyAdapter.getCount(), false);

				updateTabCount();

				getIntent().removeExtra("CreateTab");
				getIntent().removeExtra("URL");

			}
		}

		if (xkMan.blockXUcc && currentTab != null && reloadOnResume) {
			currentTab.Reload();
			registerForContextMenu(currentTab.getView());
		}
		// The back list is rebuilt only when missing and not right after a result from another
		// screen.
		if (currentTab != null && currentTab.GetBackList() == null && !resultReceived) {
			currentTab.SetBackList(currentTab.GetId());
		}

		if (timersPaused && currentTab != null) {
			currentTab.getView().resumeTimers();
			currentTab.getView().onResume();
			timersPaused = false;
		}

		resultReceived = false;
	}

	/**
	 * While the menu popup shows, any touch only dismisses it and is consumed. Otherwise the event
	 * goes to the views, then to the gesture detector unless landscape is locked, then to
	 * onTouchEvent for the toolbar snap; the return value is false in that case.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (menuPopup != null && menuPopup.isShowing()) {
			menuPopup.dismiss();
			if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
				moreMenuButton.setActivated(false);
			}
			return true;
		}

		super.dispatchTouchEvent(ev);
		if (!landscapeLocked) {
			gestureDetector.onTouchEvent(ev);
		}

		onTouchEvent(ev);
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_ListTab) {						// 탭보기 버튼
			tabCountText.setPressed(false);

			// State is saved first so the tab list shows the current tab as it is; the result
			// comes back as request 100.
			saveCurrentState();

			Intent tabList = new Intent(this, Activity_ListTab.class);
			tabList.putExtra("CurPos", bodyPager.getCurrentItem());
			tabList.putExtra("ListCount", webBodyAdapter.getCount());
			tabList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			tabList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			tabList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(tabList, 100);
		} else if (id == R.id.btn_moreMenu) {				// 추가메뉴 버튼
			// Rebuilt on every click so enabled states match the current tab; shown 20 px below
			// the button.
			buildMoreMenu();
			if (menuPopup != null) {
				if (!menuPopup.isShowing()) {
					menuPopup.showAsDropDown(v, 0, 20);
					if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
						v.setActivated(true); // Sync Style with Button
					}
				}
			}
		} else if (id == R.id.btn_reload) {
			if (currentTab != null) {
				currentTab.Reload();
			}
		} else if (id == R.id.btn_stop) {
			if (currentTab != null) {
				currentTab.Stop();
			}
		}
	}

	public boolean onMenuClick(int id) {
		// Any handled action sets reloadOnResume again; bookmark or history results and
		// cancellations clear it in onActivityResult.
		reloadOnResume = true;
		switch (id) {
			case -2 :
				if (currentTab.CanGoBack()) {
					currentTab.SetIsMove(true);
					currentTab.GoBack();
				}
				break;
			case -1 :
				if (currentTab.CanGoForward()) {
					currentTab.SetIsMove(true);
					currentTab.GoForward();
				}
				break;
			case 0 : // 빈탭 추가
				// Before message 512 creates the new tab, the old tab's back list, state and list
				// thumbnail are saved.
				if (currentTab != null && currentTab.GetBackList() != null && currentTab.GetBackList().size() != 0) {
					currentTab.InsertBackList();
				}
				saveCurrentState();
				if (currentTab != null && webBodyAdapter.getCount() != 0) {
					xkSafeFileMan.SetTabListItemImage(currentTab.getRootView(), currentTab.getView(), currentTab.GetId());
				}
				handler.sendEmptyMessage(512);
				tabListButton.setEnabled(true);
				break;
			case 1 : // 북마크보기
				if (currentTab != null) {
					xkSafeFileMan.ReadyBookMarkItem(currentTab.getRootView(), currentTab.getView());
				}
				// Bookmarks and history share one screen, chosen by SelectTabNumber 0 or 1; both
				// return as request 200.
				Intent bookmarkIntent = new Intent(this, Activity_Tabs.class);
				bookmarkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				bookmarkIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (currentTab != null) {
					bookmarkIntent.putExtra("WebTitle", currentTab.GetCurrentTitle());
					bookmarkIntent.putExtra("URL", currentTab.GetCurrentUrl());
				}
				bookmarkIntent.putExtra("SelectTabNumber", 0);
				startActivityForResult(bookmarkIntent, 200);
				break;
			case 2 : // 히스토리 보기
				if (currentTab != null) {
					xkSafeFileMan.ReadyBookMarkItem(currentTab.getRootView(), currentTab.getView());
				}
				Intent historyIntent = new Intent(this, Activity_Tabs.class);
				historyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				historyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (currentTab != null) {
					historyIntent.putExtra("WebTitle", currentTab.GetCurrentTitle());
					historyIntent.putExtra("URL", currentTab.GetCurrentUrl());
				}
				historyIntent.putExtra("SelectTabNumber", 1);
				startActivityForResult(historyIntent, 200);
				break;
			case 3 : // 공유하기
				Intent shareIntent = new Intent();
				shareIntent.setAction(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentTab.GetCurrentUrl());
				shareIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.SB_ShareTo)));
				break;
			case 4 :
				addHomeShortcut(); // 바로가기 추가
				Toast.makeText(this, getString(R.string.SB_Menu_AddHomeDescription), Toast.LENGTH_SHORT).show();
				break;
			case 5 : // 데스크탑 모드 전환
				if (currentTab == null) {
					break;
				}
				if (currentTab.isDesktopMode()) {
					currentTab.SetDesktopMode(false);
				} else {
					currentTab.SetDesktopMode(true);
				}
				// Saved at once so the state row records the new mode as 1 or 0.
				saveCurrentState();
				break;
			case 6 : // 설정
				Intent settingIntent = new Intent(this, Activity_Setting.class);
				settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				settingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				settingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(settingIntent);
				break;
			default :
				return false;
		}
		// Only handled ids reach here; the default case returns before the popup is dismissed.
		if (menuPopup != null) {
			if (menuPopup.isShowing()) {
				menuPopup.dismiss();
				if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
					moreMenuButton.setActivated(false);
				}
			}
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { // 자동완성에서 아이템 클릭
		Adapter adpt = parent.getAdapter();
		AutoUrlData data = (AutoUrlData) adpt.getItem(position);
		// Set before message 518 so it hides the keyboard even though the list still counts as
		// shown; pendingUrl is cleared so focus loss doesn't put the old URL back.
		itemClicked = true;
		handler.sendEmptyMessage(518);
		urlInput.setText(data.url);
		pendingUrl = "";

		if (currentTab == null) {
			openInNewTab(data.url);
		} else {
			currentTab.LoadUrl(data.url);
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A hidden hardware keyboard sends 518 to drop focus from the URL box.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			// ImeOption 대응 코드
			handler.sendEmptyMessage(518);
		}
	}

	@Override
	public void onBackPressed() {
		if (menuPopup != null) {
			if (menuPopup.isShowing()) {
				menuPopup.dismiss();
				if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
					moreMenuButton.setActivated(false);
				}
				return;
			}
		}

		// Order of back handling: close the popup, then leave fullscreen, then go back in the
		// tab's history, and only then go home and finish.
		if (currentTab != null && currentTab.LeaveFullscreen()) {
			return;
		}

		if (currentTab != null && currentTab.CanGoBack()) {
			currentTab.SetIsMove(true);
			currentTab.GoBack();
		} else {
			xkMan.GoHome();
			finish();
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		if (currentTab != null) {
			// Tears down in order: context menu, cookie sync, state save, popup, then stores the
			// current tab id so the next launch restores it.
			unregisterForContextMenu(currentTab.getView());
		}
		CookieSyncManager.getInstance().stopSync();
		saveCurrentState();
		if (menuPopup != null) {
			if (menuPopup.isShowing()) {
				menuPopup.dismiss();
				if (xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB)) {
					moreMenuButton.setActivated(false);
				}
			}
		}
		if (currentTab != null) {
			xkInfo.SetCurrentId(currentTab.GetId());
			xkSafeFileMan.SetTabListItemImage(currentTab.getRootView(), currentTab.getView(), currentTab.GetId());
			// Calls WebView.onPause by reflection; any failure is printed and ignored.
			try {
				Class.forName("android.webkit.WebView")
				.getMethod("onPause", (Class[]) null)
				.invoke(currentTab.getView(), (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The back list is stored only when it has entries.
		if (currentTab != null && currentTab.GetBackList() != null && currentTab.GetBackList().size() != 0) {
			currentTab.InsertBackList();
		}
		// Timers pause
		if (!timersPaused && currentTab != null) {
			currentTab.getView().pauseTimers();
			currentTab.getView().onPause();
			timersPaused = true;
		}
		super.onPause();
	}

	/**
	 * Writes the current tab's id, title, URL from GetBackCurUrl and desktop flag. A tab with a
	 * state row is updated; otherwise a row is inserted and the tab takes the id from
	 * xkDBMan.SelectRecentState, so the next save takes the update path.
	 */
	private void saveCurrentState(){
		if (currentTab == null) {
			return;
		}
		stateData.index = currentTab.GetId();
		stateData.title = currentTab.GetCurrentTitle();
		stateData.url = currentTab.GetBackCurUrl();
		stateData.state = currentTab.isDesktopMode() ? 1 : 0;
		if (xkDBMan.HasState(stateData.index)) {
			xkDBMan.UpdateState(stateData);
		} else {
			xkDBMan.InsertState(stateData);
			int index = xkDBMan.SelectRecentState();
			currentTab.SetId(index);
		}
	}

	@Override
	protected void onDestroy() {
		// Destroys every tab's web view and unregisters the receiver added in initViews.
		webBodyAdapter.SetAllWebViewDestroy();
		unregisterReceiver(tabReceiver);
		xkMan.imageLoader.clearCache();
		super.onDestroy();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Asks the launcher for a home shortcut whose intent carries "AddShortCut", CreateTab and the
	 * page URL, which onNewIntent and onResume turn into a new tab. The saved history icon is used
	 * when present, otherwise the blank drawable, and the bitmap is recycled after the broadcast.
	 */
	private void addHomeShortcut() {
		Intent shortcutIntent = new Intent(xkMan.GetContext(), Activity_Main.class);
		shortcutIntent.setAction("AddShortCut");
		shortcutIntent.putExtra("CreateTab", true);

		shortcutIntent.putExtra("URL", currentTab.GetCurrentUrl());
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bitmap tempIcon = xkSafeFileMan.GetHisItem(currentTab.GetCurrentUrl());
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,	shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, currentTab.GetCurrentTitle());

		if(tempIcon != null){
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, tempIcon);
		} else {
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(xkMan.GetContext(),	R.drawable.sb_ic_blank);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		}
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		xkMan.GetContext().sendBroadcast(addIntent);
		if (tempIcon != null) {
			tempIcon.recycle();
		}
	}

	private void addBlankTab() {
		int itemPos = 0;
		// A blank tab starts on xkMan.engineUrl.
		String loadUrl = xkMan.engineUrl;
		if(currentTab!=null){
			unregisterForContextMenu(currentTab.getView());
		}
		currentTab = new ListItem_WebTab(this, handler);
		itemPos = webBodyAdapter.addView(currentTab);
		tabListButton.setEnabled(true);
		urlInput.setText("");

		currentTab.SetCurrentUrl(loadUrl);
		currentTab.SetCurItem(true);
		urlInput.setText(loadUrl);
		// Slides with animation only when the pager shows the page just before the new last one:
		// with 3 tabs viewing index 2, the fourth tab is reached by sliding; viewing index 1, it
		// jumps without animation.
		if (bodyPager.getCurrentItem() == (webBodyAdapter.getCount() - 2)) {
			bodyPager.setCurrentItem(itemPos, true);
		} else {
			bodyPager.setCurrentItem(itemPos, false);
		}
		updateTabCount();

		// The state save must come before SetBackList because saving may give the new tab its id.
		saveCurrentState();
		currentTab.SetBackList(currentTab.GetId());
		registerForContextMenu(currentTab.getView());
	}
	/**
	 * Like addBlankTab but loads the given URL, clears every tab's current flag first and leaves
	 * the URL box text alone.
	 */
	private void openInNewTab(String url) {
		int itemPos = 0;
		webBodyAdapter.SetAllCurItemFalse();
		if(currentTab!=null){
			unregisterForContextMenu(currentTab.getView());
		}
		currentTab = new ListItem_WebTab(this, handler);
		itemPos = webBodyAdapter.addView(currentTab);
		tabListButton.setEnabled(true);
		currentTab.SetCurrentUrl(url);
		currentTab.SetCurItem(true);
		if (bodyPager.getCurrentItem() == (webBodyAdapter.getCount() - 2)) {
			bodyPager.setCurrentItem(itemPos, true);
		} else {
			bodyPager.setCurrentItem(itemPos, false);
		}
		updateTabCount();
		saveCurrentState();
		currentTab.SetBackList(currentTab.GetId());
		registerForContextMenu(currentTab.getView());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 300 hands the tab's file callback the picked Uri, or null when cancelled, then
		// drops the callback.
		if (requestCode == 300) {
			Uri bakData = null;
			if (resultCode == RESULT_OK) {
				try {
					bakData = data.getData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			currentTab.GetCallBack().onReceiveValue(bakData);
			currentTab.SetCallBack(null);
		}
		if (resultCode == RESULT_OK) {
			resultReceived = true;

			if (requestCode == 100) { // 탭선택 처리
				// A SelectTabNumber of -1 opens a blank tab; any other position goes through
				// message 511.
				int resultTabPos = data.getIntExtra("SelectTabNumber", 0);
				if (resultTabPos == -1) {
					webBodyAdapter.SetAllCurItemFalse();
					addBlankTab();
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 511;
					msg.obj = resultTabPos;
					handler.sendMessage(msg);
				}
				updateTabCount();
			} else if (requestCode == 200) { //북마크 & 히스토리에서의 처리
				// Navigation 0 opens the URL in the current tab (or a new one if none) and 1 opens
				// a new tab; reloadOnResume is cleared so onResume doesn't reload over it.
				reloadOnResume = false;
				String strDestUrl = data.getStringExtra("URL");
				int nType = data.getIntExtra("Navigation", 0);
				switch (nType) {
					case 0 : // 현재탭에서 열기
						if (currentTab == null) {
							openInNewTab(strDestUrl);
						} else {
							currentTab.LoadUrl(strDestUrl);
						}
						break;
					case 1 : // 새창에서 열기
						openInNewTab(strDestUrl);
						break;
					default :
						break;
				}
			}
		} else if (resultCode == RESULT_CANCELED) { // item Back Button pressed!
			reloadOnResume = false;
		}
	}

	private void showToolbar() {
		// Shows the bar fully: no scroll, root back to fullHeight and scrollOffset at the full bar
		// height.
		rootLayout.scrollTo(0, 0);
		ViewGroup.LayoutParams param = rootLayout.getLayoutParams();
		param.height = fullHeight;
		rootLayout.setLayoutParams(param);
		scrollOffset = xkMan.topLayoutHeight;
		topLayout.setVisibility(View.VISIBLE);
		rootLayout.invalidate();
	}

	private void hideToolbar() {
		// Hides the bar by scrolling it off the top and growing the root by the same amount: with
		// fullHeight 1700 and a 150 px bar, the root becomes 1850 px scrolled by 150, so content
		// still reaches the bottom edge.
		rootLayout.scrollTo(0, xkMan.topLayoutHeight);

		ViewGroup.LayoutParams param = rootLayout.getLayoutParams();
		param.height = fullHeight;
		param.height += xkMan.topLayoutHeight;
		rootLayout.setLayoutParams(param);
		scrollOffset = 0;
		rootLayout.invalidate();
	}

	private void hideTopLayout() {
		// Hides the bar with GONE instead of scrolling, for landscape and message 523.
		rootLayout.scrollTo(0, 0);
		topLayout.setVisibility(View.GONE);
	}

	public boolean onTouchEvent(MotionEvent event) {

		// When the finger lifts, a bar more than half visible snaps open, else it hides: with a
		// 150 px bar an offset of 80 opens it and 75 hides it. With the keyboard up or landscape
		// locked, touches are consumed.
		if (!keyboardShown && !landscapeLocked) { // 키보드 체크
			if (MotionEvent.ACTION_UP == event.getAction()) {
				if (scrollOffset > xkMan.topLayoutHeight/2) {
					showToolbar();
				} else {
					hideToolbar();
				}
			}
			return super.onTouchEvent(event);
		} else {
			return true;
		}
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * GestureDetector gives a positive distanceY when the finger moves up, which hides the bar;
	 * negative reveals it. The offset is clamped to 0 and the bar height, then the root is
	 * scrolled and lengthened by the hidden part: bar 150, offset 150, a 40 px drag up gives
	 * offset 110, scroll 40 and height fullHeight plus 40.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(keyboardShown){ // 키보드 체크
			return true;
		} else {
			if(loadingStopped) {
				showToolbar();
				return false;
			}
		}
		if (distanceY == 0) {
			return false;
		}
		if (distanceY > 0) {
			if (scrollOffset == 0) {
				return true;
			}
			scrollOffset -= distanceY;
			if (scrollOffset <= 0) {
				scrollOffset = 0;
			}
		} else if (distanceY < 0) {
			if (scrollOffset == xkMan.topLayoutHeight) {
				return true;
			}
			scrollOffset -= distanceY;
			if (scrollOffset > xkMan.topLayoutHeight) {
				scrollOffset = xkMan.topLayoutHeight;
			}
		}

		rootLayout.scrollTo(0, xkMan.topLayoutHeight - scrollOffset);
		ViewGroup.LayoutParams param = rootLayout.getLayoutParams();
		param.height = fullHeight;
		param.height += xkMan.topLayoutHeight - scrollOffset;
		rootLayout.setLayoutParams(param);

		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the root layout go to the same detector.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Measured once on first focus: the bar height seeds scrollOffset and the shared
			// xkMan.topLayoutHeight, and xkMan.screenHeight takes the smaller of width and height;
			// a root height of 0 falls back to the display height.
			if(!sizeInitialized){
				scrollOffset = topLayout.getHeight();
				xkMan.topLayoutHeight = scrollOffset;
				fullHeight = rootLayout.getHeight();
				xkMan.screenHeight = (rootLayout.getWidth() > rootLayout.getHeight() ? rootLayout.getHeight() : rootLayout.getWidth());
				if (fullHeight == 0) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					fullHeight = dm.heightPixels;
				}
				sizeInitialized = true;
			}
			// Shows the default-browser prompt while the init flag is set and the check isn't 1; a
			// result of -1 leaves the flag set, so the prompt shows on later focus changes too.
			if (xkInfo.IsInit() && xkMan.IsDefaultBrowser() != 1) {
				if (xkMan.IsDefaultBrowser() != -1) xkInfo.SetInit(false);
				xkMan.Select_AlertDialogBuilder(this, false).create().show(); // 디폴트 웹브라우저 선택 창 호출
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
