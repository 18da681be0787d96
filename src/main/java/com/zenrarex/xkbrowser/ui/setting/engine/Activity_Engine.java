/*
 * Screen that lists the search engines by their short names from a string resource array and
 * closes with no transition animation. It closes when the back row is tapped or when an
 * "ExitSignal" broadcast arrives. The receiver for that broadcast is registered in onCreate and
 * unregistered in onDestroy, so each instance holds it exactly for its lifetime.
 */
package com.zenrarex.xkbrowser.ui.setting.engine;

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

/**
 * Search engine picker on the shared detail layout, whose back label already reads as the engine
 * title. Engine_Layout marks the stored engine and stores a new choice.
 */
public class Activity_Engine extends XKActivity implements View.OnClickListener 
{
	// UI element
	private LinearLayout 					backLayout 							= null;
	private TextView					 	backText 							= null;
	private Engine_Layout 					engineAdapter 						= null;
	private ListView 						listView 							= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sb_activity_setting_detail);
		
		// The names come through xkMan's context rather than this activity's own.
		engineAdapter = new Engine_Layout(this, xkMan.GetContext().getResources().getStringArray(R.array.SB_EngineSimpleName));
		
		backLayout = (LinearLayout)findViewById(R.id.ll_Back);
		backLayout.setOnClickListener(this);
		backText= (TextView)findViewById(R.id.tv_Back);
		backText.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
            	// Mirrors the back row's pressed state onto its label so both highlight together.
            	// Returning false leaves the touch to the usual handling.
            	if(backLayout.isPressed())	backText.setPressed(true);
            	else 						backText.setPressed(false);
            	return false;
            }
        });	
		
		listView = (ListView)findViewById(R.id.lv_Engine);
		listView.setAdapter(engineAdapter);	
		
		IntentFilter filter = new IntentFilter("ExitSignal");
		registerReceiver(exitReceiver, filter);
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.ll_Back)
		{
			finish();
			// Clears the highlight left by the touch listener, since the release may arrive after
			// finish.
			backText.setPressed(false);
		}
	}
	
	@Override
	public void finish() 
	{
		super.finish();
		// Passing 0 for both animations removes the close transition. It applies to every path
		// that finishes the activity, the exit broadcast included.
		overridePendingTransition(0, 0);
	}
	
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{	
			// The filter admits only "ExitSignal", so this check compares the action again,
			// ignoring case.
			if(intent.getAction().equalsIgnoreCase("ExitSignal"))
			{
				Activity_Engine.this.finish();
			}
		}
	};	

	@Override
	protected void onDestroy() 
	{
		// Pairs with the registerReceiver in onCreate; a receiver left registered would leak this
		// activity.
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
}
