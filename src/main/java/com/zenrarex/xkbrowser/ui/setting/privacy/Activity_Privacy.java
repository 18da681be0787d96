/*
 * Shows the privacy detail screen, whose rows come from the SB_LocationInfo titles rendered by
 * Layout_Privacy. The back row closes the screen without animation, and its label mirrors the
 * row's pressed state. Like the main settings screen, it registers for "ExitSignal" in onCreate
 * and unregisters in onDestroy.
 */
package com.zenrarex.xkbrowser.ui.setting.privacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.xk.commonlib.legacy.XKActivity;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkMan;

public class Activity_Privacy extends XKActivity implements View.OnClickListener 
{
	// UI element
	private LinearLayout 					backLayout 							= null;
	private TextView					 	backText 							= null;
	private Layout_Privacy 					privacyAdapter 						= null;
	private ListView 						listView 							= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sb_activity_setting_detail);
		
		// Layout_Privacy pairs these titles with SB_LocationInfo_Desc by index, so the two arrays
		// must have matching lengths.
		privacyAdapter = new Layout_Privacy(this, xkMan.GetContext().getResources().getStringArray(R.array.SB_LocationInfo));
		
		backLayout = (LinearLayout)findViewById(R.id.ll_Back);
		backLayout.setOnClickListener(this);
		backText= (TextView)findViewById(R.id.tv_Back);
		// The back label doubles as the screen title.
		backText.setText(getString(R.string.SB_PrivacyNProtect));
		// Keeps the label's highlight in step with the back row; returning false leaves the touch
		// to normal handling.
		backText.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
            	if(backLayout.isPressed())	backText.setPressed(true);
            	else 						backText.setPressed(false);
            	return false;
            }
        });	
		
		listView = (ListView)findViewById(R.id.lv_Engine);
		listView.setAdapter(privacyAdapter);	
		
		// Any "ExitSignal" broadcast closes this screen; removed again in onDestroy.
		IntentFilter filter = new IntentFilter("ExitSignal");
		registerReceiver(exitReceiver, filter);
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == R.id.ll_Back)
		{
			finish();
			// Clears the highlight the touch listener may have set.
			backText.setPressed(false);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void finish() 
	{
		super.finish();
		// Suppresses the closing transition, as the parent screen does.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
		private BroadcastReceiver exitReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			if(intent.getAction().equalsIgnoreCase("ExitSignal"))
			{
				Activity_Privacy.this.finish();
			}
		}
	};	
		@Override
		protected void onDestroy() 
		{
			// Matches the registerReceiver call in onCreate.
			unregisterReceiver(exitReceiver);
			super.onDestroy();
		}
}
