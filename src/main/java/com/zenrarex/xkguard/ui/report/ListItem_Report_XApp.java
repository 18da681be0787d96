/*
 * Renders app-block log rows. getView inflates or reuses the shared listitem_report row, reaches
 * its child views through a PointerView holder stored in the row's tag, and fills in the app name
 * and block time. Meanwhile XAppImageLoader fetches the icon by package name on worker threads,
 * and releaseImageLoader tears that loader down.
 */
package com.zenrarex.xkguard.ui.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarex.xkguard.Common;
import com.zenrarex.xkguard.R;

import java.util.ArrayList;

public class ListItem_Report_XApp extends ArrayAdapter<Common.XAppLogData> 
{
	private Context context = null;
	private XAppImageLoader imageLoader = null;
	
	public ListItem_Report_XApp(Context _context, ArrayList<Common.XAppLogData> logList) 
	{
		// The base class never inflates resource id 0, because getView builds every row itself.
		super(_context, 0, logList);
		
		context = _context;
    	imageLoader = new XAppImageLoader(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Common.XAppLogData data = getItem(position);
		
		PointerView pointer = null;
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_report, null);
			
			pointer = new PointerView(convertView);
			convertView.setTag(pointer);
		}
		else
		{
			pointer = (PointerView) convertView.getTag();
		}
		
		// Called on every bind, recycled rows included, so the loader learns the row now shows
		// another package and drops any stale icon.
		imageLoader.DisplayImage(data.appLogPackage, pointer.GetIconView());
		
		pointer.GetLabelView().setText(data.appLogName);
		
		String appDate = context.getString(R.string.Report_BlockTime) + data.appLogTime;
		pointer.GetDateView().setText(appDate);
				
		return convertView;
	}

	void releaseImageLoader()
	{
		imageLoader.DestroyXAppImageLoader();
	}
	
	/**
	 * Holder that looks up each child view by id once per row view, on first access, and returns
	 * the cached reference after that.
	 */
	private class PointerView
	{
		private View itemView = null;
		
		public PointerView(View _itemView)
		{
			itemView = _itemView;
		}
		
		private ImageView iconView = null;
		private TextView labelView = null;
		private TextView dateView = null;
		
		public ImageView GetIconView()
		{
			if(iconView == null)
			{
				iconView = (ImageView) itemView.findViewById(R.id.iv_Icon);
			}
			return iconView;
		}
		
		public TextView GetLabelView()
		{
			if(labelView == null)
			{
				labelView = (TextView) itemView.findViewById(R.id.tv_LabelName);
			}
			return labelView;
		}
		
		public TextView GetDateView()
		{
			if(dateView == null)
			{
				dateView = (TextView) itemView.findViewById(R.id.tv_Time);
			}
			return dateView;
		}
	}
}
