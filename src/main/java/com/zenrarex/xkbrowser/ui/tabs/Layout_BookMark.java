/*
 * Shows the saved bookmarks from xkDBMan in a grid through ListItem_BookMark, which reports taps
 * to the handler here as messages. Codes 540 and 541 return the chosen URL, with Navigation 0 or
 * 1, as a RESULT_OK result and then finish; code 543 opens Activity_EditBookMark, whose result
 * replaces the edited grid item. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, reacts to an added bookmark, an orientation change reported by the tab host, and an
 * exit signal. SetShowBlankView must follow every change to the list so the empty-state view
 * matches the item count.
 */
package com.zenrarex.xkbrowser.ui.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.zenrarex.xkbrowser.ui.tabs.bookmark.addbookmark.Activity_EditBookMark;
import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkMan;

/**
 * 书签页面
 */
@SuppressLint("NewApi")
public class Layout_BookMark extends Activity  {
	private Context context = null;
	private GridView bookmarkGrid = null;//显示网格
	private ListItem_BookMark adapter = null;
	private LinearLayout blankView = null;
	private LinearLayout blankViewText = null;
	/*Edit previous bookmark*/
	private final int editRequestCode = 301;//Request 请求

	/**
	 * Handler created on the thread that builds the activity; ListItem_BookMark posts to it from
	 * click and dialog callbacks.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			Intent intent = new Intent();
			
			String url = null;
			switch(msg.what)
			{
				// Cases 540 and 541 differ only in the Navigation value, 0 or 1.
				case 540://定位
					url = String.valueOf(msg.obj);
					intent.putExtra("Navigation", 0);
					intent.putExtra("URL", url);
					// When the activity is embedded in a TabActivity, the result is set on the
					// parent, because the parent is the activity that returns a result to its
					// caller.
					if(getParent() == null)
						setResult(Activity.RESULT_OK, intent);
					else
						getParent().setResult(Activity.RESULT_OK, intent);
					finish();
					break;
				case 541://新窗口打开
					url = String.valueOf(msg.obj);
					intent.putExtra("Navigation", 1);
					intent.putExtra("URL", url);
					if(getParent() == null)
						setResult(Activity.RESULT_OK, intent);
					else
						getParent().setResult(Activity.RESULT_OK, intent);
					finish();
					break;
				case 543://编辑
					// Sends title as WebTitle and url as URL. ItemPosition is the grid position
					// stored in getView, and the editor returns it for Replace.
					xkStruct.BookMarkData obj = (xkStruct.BookMarkData)msg.obj;
					intent.setClass(Layout_BookMark.this, Activity_EditBookMark.class);
					intent.putExtra("Navigation", 2);
					intent.putExtra("WebTitle", obj.title);
					intent.putExtra("URL", obj.url);
					intent.putExtra("ItemPosition", obj.position);
					startActivityForResult(intent, editRequestCode);
					break;
			}
		}
	};
	/**
	 * Compares actions case-insensitively, against the same strings that the filter in onCreate
	 * registers.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent intent){
			if(intent.getAction().equalsIgnoreCase("AddBookMark"))//添加书签
			{
				// A null from SelectRecentBookMark is ignored by AddItem. The image cache is
				// cleared and the adapter is detached and reattached, so every row is rebuilt and
				// its icon reloaded.
				adapter.AddItem(xkDBMan.SelectRecentBookMark());
				xkMan.imageLoader.clearCache();
				bookmarkGrid.setAdapter(null);
				bookmarkGrid.setAdapter(adapter);
				SetShowBlankView();				
			}
			else if(intent.getAction().equalsIgnoreCase("TabsConfigChange"))//屏幕方向变化
			{
				adjustLayoutForOrientation();
			}
			else if(intent.getAction().equalsIgnoreCase("ExitSignal"))//关闭信号
			{
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sb_layout_bookmark);
		
		bookmarkGrid = (GridView)findViewById(R.id.gv_BookMark);
		blankView = (LinearLayout)findViewById(R.id.ll_BlankView);
		blankViewText = (LinearLayout)findViewById(R.id.ll_BlankViewText);
		
		// Needs the grid and the blank-text view already looked up, since it sets their column
		// count and weight.
		adjustLayoutForOrientation();
		context = this;
		// The adapter uses the list from SelectAllBookMark directly and receives this activity so
		// that a delete can refresh the blank view.
		adapter = new ListItem_BookMark(context,xkDBMan.SelectAllBookMark(),handler,this);//为 gridview设置 adapter
		bookmarkGrid.setAdapter(adapter);
		
		SetShowBlankView();
		
		// The actions must match the strings broadcast by Activity_Tabs and by whatever sends
		// ExitSignal.
		IntentFilter filter = new IntentFilter("AddBookMark");//注册接收意图
		filter.addAction("TabsConfigChange");
		filter.addAction("ExitSignal");
		registerReceiver(receiver, filter);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Results that are not RESULT_OK are ignored, so data is read only when the editor
	    // confirmed.
	    if(resultCode == RESULT_OK)
	    { 
	    	if(requestCode == editRequestCode)//更新书签
	    	{
	    		// The bookmark is reloaded by the editor's "CurPos" extra. A missing ItemPosition
	    		// becomes -1, which makes Replace do nothing.
	    		xkStruct.BookMarkData bookmark = xkDBMan.SelectBookMarkForId(data.getStringExtra("CurPos"));
	    		int itemPosition = data.getIntExtra("ItemPosition", -1);
	    		adapter.Replace(bookmark, itemPosition);
	    		SetShowBlankView();
	    	}
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void SetShowBlankView()
	{	
		// INVISIBLE rather than GONE keeps the blank view's space in the layout.
		if(adapter.getCount() == 0)
			blankView.setVisibility(View.VISIBLE);
		else 
			blankView.setVisibility(View.INVISIBLE);
	}
	/**
	 * Applies the same layout adjustment as the "TabsConfigChange" broadcast.
	 */
	public void onConfigurationChanged(Configuration    newConfig)  {	
	     super.onConfigurationChanged(newConfig);
	     adjustLayoutForOrientation();
	}

	private void adjustLayoutForOrientation()
	{
		// With a height of 0, the weight sets the share of space: portrait uses 0.4 and 3 columns,
		// landscape uses 0.8 and 5 columns.
		if(xkMan.IsPortrait())//竖屏方向
		{
			blankViewText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,0,0.4f));
			bookmarkGrid.setNumColumns(3);//设置 列数
		}
		else
		{
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,0,0.8f);
			blankViewText.setLayoutParams(params);
			bookmarkGrid.setNumColumns(5);
		}
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
