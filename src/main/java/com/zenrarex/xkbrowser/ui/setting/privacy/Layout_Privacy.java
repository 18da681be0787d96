/*
 * Adapter for the privacy rows. Row 0 toggles the location permission flag, row 1 asks for
 * confirmation and then clears stored location permissions, and later rows only show text. The
 * flag is cached in useLocationPermit from xkInfo at construction. onClick flips that cache,
 * updates the row-0 button kept in checkButton and writes the value back through xkInfo.
 */
package com.zenrarex.xkbrowser.ui.setting.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

public class Layout_Privacy extends ArrayAdapter<String> implements View.OnClickListener 
{
	private Context 						context								= null;
	private String[]						descriptions						= null;
	/**
	 * Points at the button from the most recent getView(0) call, and onClick updates that one.
	 */
	private ImageButton 					checkButton 						= null;
	/**
	 * After a toggle, onClick writes the cache back to xkInfo, keeping the two equal.
	 */
	private boolean 						useLocationPermit 					= true;
	
	public Layout_Privacy(Context context, String[] titles) 
	{
		super(context, 0, titles);
		this.context = context;
		useLocationPermit = xkInfo.IsUseLocationPermit();
		// Indexed by row position in getView, so it needs at least as many entries as there are
		// titles.
		descriptions = xkMan.GetContext().getResources().getStringArray(R.array.SB_LocationInfo_Desc);
	}
	
	@Override
	public int getCount() 
	{
		return super.getCount();
	}
	
	@Override
	public View getView(int i, View view, ViewGroup parent) 
	{
		View layoutView = null;
		LayoutInflater inflater;
		if(i == 0)
		{
			inflater = LayoutInflater.from(context);
			layoutView = inflater.inflate(R.layout.sb_listitem_setting_ver_two_cb_item, null);
			checkButton =  (ImageButton)layoutView.findViewById(R.id.cb_Choice);
			// Reads xkInfo directly; this agrees with the cached flag because onClick writes each
			// toggle to both.
			checkButton.setSelected(xkInfo.IsUseLocationPermit());
			checkButton.setClickable(false);
			checkButton.setFocusable(false);
			// Converts 10 dp to pixels, e.g. density 2.0 gives 20 px of left padding.
			layoutView.setPadding((int)(10 * context.getResources().getDisplayMetrics().density), 0, 0, 0);
		}
		else
		{
			inflater = LayoutInflater.from(context);
			layoutView = inflater.inflate(R.layout.sb_listitem_setting_ver_two_simple_item, null);
		}
		
		TextView tvTitle = (TextView)layoutView.findViewById(R.id.tv_Title);
		tvTitle.setText(getItem(i));
		tvTitle.setTextColor(context.getResources().getColor(R.color.FontColorDefault));
		
		TextView tvSubTitle = (TextView)layoutView.findViewById(R.id.tv_SubTitle);
		tvSubTitle.setText(descriptions[i]);
		
		layoutView.setTag(i);
		layoutView.setOnClickListener(this);	
		return layoutView;
	}
	
	@Override
	public void onClick(View v) 
	{
		final int tag = Integer.parseInt(v.getTag().toString());
		
		if(tag == 0)
		{
			// A tap on true turns it false, deselects the button, stores false, then broadcasts
			// "SettingSync" so receivers can reload settings.
			useLocationPermit = !useLocationPermit;
			checkButton.setSelected(useLocationPermit);
			xkInfo.SetUseLocationPermit(useLocationPermit);
			Intent intent = new Intent("SettingSync");
			context.sendBroadcast(intent);
		}
		else if(tag == 1)
		{
			// Cancel only dismisses the dialog; OK calls ClearLocationPermit and shows the toast
			// only when it returns true.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.SB_DeletePermitDesc))
				.setCancelable(true)
				.setNegativeButton(context.getString(R.string.SB_CANCEL), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						
					}
				})
				.setPositiveButton(context.getString(R.string.SB_OK), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(xkInfo.ClearLocationPermit())
						{
							Toast.makeText(context, context.getString(R.string.SB_DeleteOK), Toast.LENGTH_SHORT).show();
						}
					}
				});
			builder.create().show();
		}
	}
}
