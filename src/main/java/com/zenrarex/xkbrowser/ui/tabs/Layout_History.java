/*
 * Lists browsing history from xkDBMan through ListItem_History, which sends a row tap to the
 * handler as message 540. The handler returns that URL to the tab host and finishes. The
 * delete-all control empties both the list and the stored history. A receiver registered in
 * onCreate and unregistered in onDestroy closes the screen on "ExitSignal".
 */
package com.zenrarex.xkbrowser.ui.tabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;

/**
 * 历史记录界面
 */
public class Layout_History extends Activity implements View.OnClickListener {
	private Context context = null;	
	private ListItem_History adapter = null;
	private ListView listView = null;	
	private LinearLayout delAllLayout = null;

	
	/**
	 * Only "ExitSignal", compared case-insensitively, is handled; it is the only action in the
	 * filter.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){  //定义一个broadcast 接受器
		@Override
		public void onReceive(Context c, Intent intent){
			if(intent.getAction().equalsIgnoreCase("ExitSignal"))
				finish();
		}
	};
	
	
	
	/**
	 * Handles only 540: returns the URL with Navigation 0 to the parent (or to itself when
	 * standalone) and then finishes. ListItem_History sends history.url as the URL.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			Intent intent = new Intent();
			
			String url = null;
			switch(msg.what)
			{
			case 540:
				url = String.valueOf(msg.obj);
				intent.putExtra("Navigation", 0);
				intent.putExtra("URL", url);
				if(getParent() == null)
					setResult(Activity.RESULT_OK, intent);
				else
					getParent().setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sb_layout_history);
		
		context = this;
		listView = (ListView)findViewById(R.id.lv_History);
		// The adapter keeps and edits the list returned by SelectAllHistory, so its removals
		// change what is displayed.
		adapter = new ListItem_History(context,xkDBMan.SelectAllHistory(),handler);
		listView.setAdapter(adapter);

		
		delAllLayout = (LinearLayout)findViewById(R.id.ll_DelAllHistory);
		delAllLayout.setOnClickListener(this);
		
		
		IntentFilter filter = new IntentFilter("ExitSignal");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {	
		int id = v.getId();
		if(id == R.id.ll_DelAllHistory)
		{
			// Clears the in-memory list and deletes every history row in the database, with no
			// confirmation step.
			adapter.clearHistory();
		}
	}
	

	@Override
	protected void onResume() {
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
	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy to pair with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
