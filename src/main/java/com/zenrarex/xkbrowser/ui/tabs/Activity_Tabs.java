/*
 * Hosts the bookmark grid and the history list as two tabs of a TabHost, each backed by its own
 * embedded activity. The launching intent picks the first tab shown through its "SelectTabNumber"
 * extra, and every tab change updates the header label and shows the add-bookmark button only on
 * the bookmark tab. The add button reuses the launching intent to open Activity_EditBookMark. A
 * RESULT_OK from it, and any configuration change, are passed on as broadcasts ("AddBookMark",
 * "TabsConfigChange") that Layout_BookMark listens for.
 */
package com.zenrarex.xkbrowser.ui.tabs;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenrarex.xkbrowser.ui.tabs.bookmark.addbookmark.Activity_EditBookMark;
import com.zenrarex.xkguard.R;

/**
 * 即 使用    TabHost
 */
@SuppressWarnings("deprecation")
public class Activity_Tabs extends TabActivity
	implements View.OnClickListener, TabHost.OnTabChangeListener{
	private TabHost tabHost = null;
	private LinearLayout backLayout = null;  //返回按钮
	private TextView backLabel = null;
	private ImageButton addBookButton = null;
	/**
	 * Request code that lets onActivityResult recognise the result of the add-bookmark editor.
	 */
	private final int addBookRequestCode = 300;
	/**
	 * Keeps the launching intent so that onClick can reuse it, with all of its original extras, as
	 * the editor intent.
	 */
	private Intent editIntent = null;
	/**
	 * Icon resources indexed by tab order: 0 is the bookmark tab and 1 is the history tab.
	 */
	private int[] tabIconResIds;

	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sb_activity_tabs);
		this.tabIconResIds  =  new  int []{R.xml.sb_btn_tabs_icon_star,R.xml.sb_btn_tabs_icon_page}; //两个标签位
		
		editIntent = getIntent();
		Bundle extras = editIntent.getExtras();
		// Bundle.getInt yields 0 when the key is absent, so the bookmark tab is the default; the
		// value is only applied after both tabs exist.
		int selectTabNum = extras.getInt("SelectTabNumber");
		
		addBookButton = (ImageButton)findViewById(R.id.btn_addBook);
		addBookButton.setOnClickListener(this);
		
		backLayout = (LinearLayout)findViewById(R.id.ll_Back);
		backLayout.setOnClickListener(this);
		backLabel = (TextView)findViewById(R.id.tv_Back);
		// Copies the back layout's pressed state onto its label so both highlight together;
		// returning false leaves the event unconsumed.
		backLabel.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(backLayout.isPressed())
					backLabel.setPressed(true);
				else
					backLabel.setPressed(false);
				return false;
			}
		});
		
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost = getTabHost();
		tabHost.setCurrentTab(0);

		// The tabs are cleared and setup() is called before any tab is added, and the listener is
		// attached before the first addTab.
		tabHost.clearAllTabs();	
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
		
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.sb_layout_tab_button, null);
		
		ImageView iconView = (ImageView)view.findViewById(R.id.iv_Icon);
		iconView.setImageResource(tabIconResIds[0]);
		TextView titleView = (TextView)view.findViewById(R.id.tv_Tab);
		titleView.setText(getResources().getString(R.string.SB_BookMark));
		
		// The tag "BookMark" must match the string compared in onTabChanged.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("BookMark");
		tabSpec.setIndicator(view);
		Intent intent = new Intent(this,Layout_BookMark.class);
		// FLAG_ACTIVITY_CLEAR_TOP is set on each tab's content intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);

		View viewHistory = layoutInflater.inflate(R.layout.sb_layout_tab_button, null);
		((TextView)viewHistory.findViewById(R.id.tv_Tab)).setText(getResources().getString(R.string.SB_OpenPage));
	    ((ImageView)(viewHistory.findViewById(R.id.iv_Icon))).setImageResource(this.tabIconResIds[1]);
		
		// The tag "History" is the other value onTabChanged recognises.
		tabSpec = tabHost.newTabSpec("History");
		tabSpec.setIndicator(viewHistory);
		Intent historyIntent = new Intent(this, Layout_History.class);
		historyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		tabSpec.setContent(historyIntent);
		tabHost.addTab(tabSpec);
		// Applied after both tabs are added; for example, SelectTabNumber 1 opens on History.
		tabHost.setCurrentTab(selectTabNum);
	}
	
	public void onConfigurationChanged(Configuration    newConfig)  {
	     super.onConfigurationChanged(newConfig);
	     // Rebroadcast so that Layout_BookMark re-runs its column and weight layout.
	     sendBroadcast(new Intent("TabsConfigChange"));
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// Tags are compared case-insensitively, and any other tag leaves the header unchanged.
		if(tabId.equalsIgnoreCase("BookMark"))
		{
			backLabel.setText(R.string.SB_BookMark);
			addBookButton.setVisibility(View.VISIBLE);
		}
		else if(tabId.equalsIgnoreCase("History"))
		{
			backLabel.setText(R.string.SB_OpenPage);
			addBookButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.ll_Back)
		{
			Activity_Tabs.this.finish();
			// Calling overridePendingTransition(0, 0) right after finish suppresses the exit
			// animation.
			overridePendingTransition(0, 0);
			backLabel.setPressed(false);
		}
		else if(id == R.id.btn_addBook)
		{
			// Mutates the stored launch intent in place, so the editor receives the original
			// extras plus Navigation 1.
			editIntent.setClass(this, Activity_EditBookMark.class);
			editIntent.putExtra("Navigation", 1);
			startActivityForResult(editIntent, this.addBookRequestCode);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if(requestCode == this.addBookRequestCode)
	    {
	    	if(resultCode == RESULT_OK)
	    	{
	    		// Picked up by Layout_BookMark's receiver, which prepends the most recent bookmark
	    		// from the database.
	    		sendBroadcast(new Intent("AddBookMark"));
	    	}
	    }
	}
}
