/*
 * Shows the top-level settings list and routes row taps to the engine and privacy screens.
 * Layout_Setting builds the rows. For rows 0 and 1 it posts a message with what 550 and the row
 * position to messageHandler, and StartActivityNoAnim turns that position into a launch. A
 * receiver registered in onCreate and removed in onDestroy closes the screen on any "ExitSignal"
 * broadcast. finish and child launches both suppress the transition animation.
 */
package com.zenrarex.xkbrowser.ui.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.xk.commonlib.legacy.XKActivity;
import com.zenrarex.xkbrowser.ui.setting.engine.Activity_Engine;
import com.zenrarex.xkbrowser.ui.setting.privacy.Activity_Privacy;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.Activity_Intro;

public class Activity_Setting extends XKActivity implements View.OnClickListener
{	
	//	UI element
	private LinearLayout					backLayout 							= null;
	private LinearLayout					goSettingLayout 					= null;
	private ListView 						settingListView 					= null;
	private Layout_Setting 					settingAdapter 						= null;
	private TextView 						backText							= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sb_activity_setting);
		// messageHandler is a field initialised at construction, so it is already non-null when
		// the adapter receives it here.
		settingAdapter = new Layout_Setting(this, messageHandler);
		
		backLayout = (LinearLayout)findViewById(R.id.ll_Back);
		backLayout.setOnClickListener(this);
		goSettingLayout = (LinearLayout)findViewById(R.id.ll_GoSetting);
		goSettingLayout.setOnClickListener(this);
		
		backText = (TextView) findViewById(R.id.tv_Back);
		// Copies backLayout's pressed state onto the label so the whole back area highlights
		// together; returning false lets the touch continue to normal handling.
		backText.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
            	if(backLayout.isPressed()) backText.setPressed(true);
            	else backText.setPressed(false);
            	return false;
            }
        });	
		
		settingListView = (ListView)findViewById(R.id.lv_DefSetting);
		settingListView.setAdapter(settingAdapter);
		
		// Pairs with unregisterReceiver in onDestroy; registering twice or skipping the unregister
		// would leak or throw.
		IntentFilter filter = new IntentFilter("ExitSignal");
		registerReceiver(exitReceiver, filter);
	}
	
	@Override
	protected void onResume() 
	{
		// Rebuilds the rows so they re-read xkMan.engine and the xkInfo flags, e.g. after choosing
		// a new engine in the child screen.
		settingAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == R.id.ll_Back)
		{
			finish();
			// The label was set pressed by the touch listener; it is reset here so it does not
			// stay highlighted.
			backText.setPressed(false);
		}
		else if (id == R.id.ll_GoSetting)
		{
			Intent intent= new Intent(this,Activity_Intro.class);
			// CLEAR_TOP removes any activities above an existing Activity_Intro, and NEW_TASK lets
			// the launch start a task if needed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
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
			// The filter only admits "ExitSignal", so the action is non-null here and the check
			// just repeats the filter.
			if(intent.getAction().equalsIgnoreCase("ExitSignal"))
			{
				Activity_Setting.this.finish();
			}
		}
	};
	
	private Handler 		 				messageHandler = new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) 
		{
			// 550 is the code Layout_Setting.onClick puts in what; obj is the row's Integer tag,
			// so toString then parseInt gives back the position, e.g. 1.
			if(msg.what == 550)
			{
				int position = Integer.parseInt(msg.obj.toString());
				StartActivityNoAnim(position);
			}
			return false;
		}});
	
	public void StartActivityNoAnim(int position) 
	{
		// Position 0 opens the engine screen and 1 the privacy screen; any other value starts
		// nothing but still reaches overridePendingTransition.
		if(position == 0)
		{
			Intent intent= new Intent(this, Activity_Engine.class);
			// CLEAR_TOP with SINGLE_TOP reuses an instance already on top instead of stacking a
			// duplicate.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		else if(position == 1)
		{
			Intent intent= new Intent(this, Activity_Privacy.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	    // Zero animations make the child screen appear without a transition.
	    overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

		@Override
		public void finish() 
		{
			super.finish();
			// Called after super.finish so the closing transition is also suppressed.
			overridePendingTransition(0, 0);
		}

		@Override
		public void startActivity(Intent intent) 
		{
			super.startActivity(intent);
		}
}
