/*
 * Adapter for the settings list: titles decides the row count. Rows 0 and 1 are navigation rows
 * that forward their position to the activity's handler. Rows from 2 on are greyed checkbox rows
 * showing flags read from xkInfo and xkMan. Those rows' buttons are collected in checkButtons as
 * getView builds them, and notifyDataSetChanged empties the list before each rebuild.
 */
package com.zenrarex.xkbrowser.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import java.util.ArrayList;

public class Layout_Setting extends BaseAdapter implements View.OnClickListener 
{
	private Context 						context								= null;
	private Handler							messageHandler						= null;

	private String[]						titles								= null;
	private String[]						engineNames 						= null;
	private String[]						lockOptionDescs						= null;
	/**
	 * Filled in creation order for rows 2 and up; onClick indexes it with position minus 2, so row
	 * 2 maps to index 0.
	 */
	private ArrayList<ImageButton> 			checkButtons 						= new ArrayList<ImageButton>();
	
	public Layout_Setting(Context context, Handler handler)
	{
		this.context = context;
		messageHandler = handler;
		// engineNames is indexed by xkMan.engine and lockOptionDescs by position minus 2, so
		// lockOptionDescs needs at least titles.length minus 2 entries.
		titles = xkMan.GetContext().getResources().getStringArray(R.array.SB_DefSettingName);
		engineNames = xkMan.GetContext().getResources().getStringArray(R.array.SB_EngineSimpleName);
		lockOptionDescs = xkMan.GetContext().getResources().getStringArray(R.array.SB_LockOptionDesc);
	}
	
	@Override
	public int getCount() 
	{
		return titles.length;
	}
	
	@Override
	public Object getItem(int i) 
	{
		// Rows carry their position in the view tag, so no item object or id is returned.
		return null;
	}

	@Override
	public long getItemId(int i) 
	{
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) 
	{
		View layoutView = null;
		LayoutInflater inflater;
		
		if(i < 2)
		{
			inflater = LayoutInflater.from(context);
			layoutView = inflater.inflate(R.layout.sb_listitem_setting_hor_two_btn_item, null);
		}
		else
		{
			inflater = LayoutInflater.from(context);
			layoutView = inflater.inflate(R.layout.sb_listitem_setting_ver_two_cb_item, null);
			
			// Check rows get the disabled background and image; the button takes no clicks or
			// focus, so a tap falls through to the row's own listener.
			layoutView.setBackgroundResource(R.color.Setting_Disable_BG_Color);
			ImageButton checkBtn = (ImageButton)layoutView.findViewById(R.id.cb_Choice);
			if(i == 2)		
				checkBtn.setSelected(xkInfo.IsBlockXUcc());
			else if(i == 3)
				checkBtn.setSelected(xkInfo.IsDetectBrowser());
			else if(i == 4)
			{
				// Row 4 counts as selected only when IsDefaultBrowser returns exactly 1.
				checkBtn.setSelected(xkMan.IsDefaultBrowser() == 1);
			}
			checkBtn.setFocusable(false);
			checkBtn.setClickable(false);
			checkBtn.setImageResource(R.xml.sb_cb_disable);
			checkButtons.add(checkBtn);
		}
		
		TextView tvTitle = (TextView)layoutView.findViewById(R.id.tv_Title);
		tvTitle.setText(titles[i]);
		
		TextView tvSubTitle = (TextView)layoutView.findViewById(R.id.tv_SubTitle);
		if(i == 0)
		{
			tvSubTitle.setVisibility(View.VISIBLE);
			// The current engine index picks the subtitle, e.g. engine 1 shows the second entry of
			// SB_EngineSimpleName.
			tvSubTitle.setText(engineNames[xkMan.engine]);
		}
		else if(i >= 2)
		{
			tvSubTitle.setVisibility(View.VISIBLE);
			// Check rows shift down by two, so row 3 shows lockOptionDescs[1].
			tvSubTitle.setText(lockOptionDescs[i-2]);
		}
		else
		{
			tvSubTitle.setVisibility(View.INVISIBLE);
		}

		// The Integer tag is read back with toString and parseInt, both in onClick and in
		// Activity_Setting's handler.
		layoutView.setTag(i);
		layoutView.setOnClickListener(this);	
		return layoutView;
	}
	
	@Override
	public void notifyDataSetChanged() 
	{
		// Cleared before super so the next getView pass refills the list from index 0 in step with
		// row positions.
		checkButtons.clear();
		super.notifyDataSetChanged();
	}
	
	//		click listener
	@Override
	public void onClick(View v) 
	{
		Message msg = messageHandler.obtainMessage();
		msg.what = 550;
		msg.obj = v.getTag();
		
		int i = Integer.parseInt(v.getTag().toString());
		// Only rows 0 and 1 send the message, e.g. tapping row 1 sends what 550 with obj 1 and the
		// activity opens Activity_Privacy.
		if(i < 2)
		{
			messageHandler.sendMessage(msg);
		}
		else
		{
			// Converts the row position into the checkButtons index, so row 4 becomes 2.
			i = i - 2;
			boolean b = checkButtons.get(i).isSelected();
			checkButtons.get(i).setSelected(b);
		}
	}
}
