/*
 * Renders the tab list popup's menu rows, each with the same close-all icon and a title from the
 * given strings. A row is greyed out where its flag in enabledItems is false. A click on any row
 * posts message 532 to the handler, whatever the row's position.
 */
package com.zenrarex.xkbrowser.ui.tablist;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarex.xkguard.R;

public class Layout_Tablist_Menu extends ArrayAdapter<String> implements View.OnClickListener
{
	Context context = null;
	Handler handler = null;
	/**
	 * Parallel to the items and must be at least as long, since getView indexes it by row
	 * position.
	 */
	boolean[] enabledItems = null;
	
	public Layout_Tablist_Menu(Context context, String[] items, boolean[] enabledItems, Handler handler)
	{
	    // Resource id 0 is never inflated, because getView inflates its own row layout.
	    super(context, 0, items);
	    
	    this.context = context;
	    this.handler = handler;
	    this.enabledItems = enabledItems;
	}
	
	public int getCount()
	{
	    return super.getCount();
	}
	
	public String getItem(int position)
	{
	    return super.getItem(position);
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
	    PointerView pointer = null;
	    
	    if(convertView == null)
	    {
		// New rows store a PointerView in their tag, so recycled rows skip the view lookups.
		convertView = LayoutInflater.from(context).inflate(R.layout.sb_listitem_menu, null);
		pointer = new PointerView(convertView);
		convertView.setTag(pointer);
	    }
	    else
		pointer = (PointerView)convertView.getTag();
	    
	    // The normal icon is set first, so a recycled row that was disabled does not keep the
	    // disabled icon.
	    pointer.GetIcon().setImageResource(R.drawable.sb_icon_mainmenu10_taballclose);
	    pointer.GetTitle().setText(getItem(position));
	    
	    // 버튼 활성화.
	    boolean itemEnabled = enabledItems[position];
	    convertView.setEnabled(itemEnabled);
	    pointer.GetTitle().setEnabled(itemEnabled);
	    pointer.GetIcon().setEnabled(itemEnabled);
	    
	    // 비활성화 상태일 경우 아이콘을 다르게 표시.
	    if(itemEnabled == false)
		pointer.GetIcon().setImageResource(R.drawable.sb_icon_mainmenu10_taballclose_disable);
	    
	    // Every row shares this listener, disabled rows included.
	    convertView.setOnClickListener(this);
	    
	    return convertView;
	}
	
	// 클릭 이벤트.
	@Override
	public void onClick(View view)
	{
	    // The clicked view is ignored, so every row acts as close-all.
	    handler.sendEmptyMessage(532);
	}
	
	private class PointerView
	{
		private View view = null;
		private ImageView icon = null;
		private TextView title = null;
		
		public PointerView(View view)
		{
			this.view = view;
		}
		
		public ImageView GetIcon()
		{
			if(icon == null)
			{
				icon = (ImageView)view.findViewById(R.id.iv_icon);
			}
			
			return icon;
		}
		
		public TextView GetTitle()
		{
			if(title == null)
			{
				title = (TextView)view.findViewById(R.id.tv_title);
			}
			
			return title;
		}
	}
}
