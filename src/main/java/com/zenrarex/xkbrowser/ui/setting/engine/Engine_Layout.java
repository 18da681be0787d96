/*
 * Lists search engine names as single-choice rows and stores the one the user taps. The row whose
 * position equals xkMan.engine is drawn with a check and a "selected" subtitle. A tap passes the
 * row's tag position to selectEngine. selectEngine restyles every view kept in itemViews, then
 * writes the new choice to xkMan and xkInfo.
 */
package com.zenrarex.xkbrowser.ui.setting.engine;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import java.util.ArrayList;

public class Engine_Layout extends ArrayAdapter<String> implements View.OnClickListener 
{
	private Context 						context							= null;
	/**
	 * selectEngine walks this list to restyle rows, so it includes every view getView has
	 * returned, not only visible ones.
	 */
	private ArrayList<View> 				itemViews 						= new ArrayList<View>();
	
	public Engine_Layout(Context context, String[] engineNames) 
	{
		// Resource 0 is passed because getView inflates its own layout and never uses the base
		// class's default row view.
		super(context, 0, engineNames);
		this.context = context;
	}
	
	@Override
	public int getCount() 
	{
		return super.getCount();
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View layoutView = null;
		LayoutInflater inflater;
	
			inflater = LayoutInflater.from(context);
			// A new view is built on every call and appended to itemViews.
			layoutView = inflater.inflate(R.layout.sb_listitem_setting_ver_two_rb_item, null);
			
			TextView tvTitle = (TextView)layoutView.findViewById(R.id.tv_Title);
			tvTitle.setText(getItem(position));
			layoutView.setTag(position);
			TextView tvSubTitle = (TextView)layoutView.findViewById(R.id.tv_SubTitle);
			ImageButton checkBtn = (ImageButton)layoutView.findViewById(R.id.cb_Choice);
			// Each new row starts unselected, so only the current engine's row ends up checked.
			checkBtn.setSelected(false);
			checkBtn.setClickable(false);
			checkBtn.setFocusable(false);
			

			// Matching the stored engine index decides the one row drawn as selected, with title
			// pushed to the bottom to make room for the subtitle.
			if(position == xkMan.engine)
			{
				tvTitle.setGravity(Gravity.BOTTOM);
				tvSubTitle.setText(context.getString(R.string.SB_SelectEngine));
				tvSubTitle.setVisibility(View.VISIBLE);
				checkBtn.setSelected(true);
			}
		
			layoutView.setOnClickListener(this);
			itemViews.add(layoutView);
		
		return layoutView;
	}
	
	private void selectEngine(int position)
	{
		for(int i = 0; i < itemViews.size(); i++)
		{
			View layoutView = itemViews.get(i);
			TextView tvTitle = (TextView)layoutView.findViewById(R.id.tv_Title);
			TextView tvSubTitle = (TextView)layoutView.findViewById(R.id.tv_SubTitle);
			ImageButton checkBtn = (ImageButton)layoutView.findViewById(R.id.cb_Choice);
			
			// The tag set in getView is the row position, compared here against the tapped
			// position.
			if(position == Integer.parseInt(layoutView.getTag().toString()))
			{
				tvSubTitle.setText(context.getString(R.string.SB_SelectEngine));
				tvSubTitle.setVisibility(View.VISIBLE);
				checkBtn.setSelected(true);
				tvTitle.setGravity(Gravity.BOTTOM);
			}
			else
			{
				// Non-matching rows go back to a centred title with no subtitle and no check.
				tvTitle.setGravity(Gravity.CENTER_VERTICAL);
				tvSubTitle.setVisibility(View.GONE);
				checkBtn.setSelected(false);
			}
		}
		// Views are updated first, then the choice is saved in three places; xkMan.engine is what
		// the settings list reads for its engine subtitle.
		xkMan.engine = position;
		xkMan.SB_SetDefaultEngine(position);
		xkInfo.SetEngine(position);
	}

	@Override
	public void onClick(View v) 
	{
		int position = Integer.parseInt(v.getTag().toString());
		
		selectEngine(position);
	}
}
