/*
 * Renders blocked-site log rows. getView inflates listitem_report or reuses a recycled row along
 * with the PointerView holder in its tag, then shows the logged URL, the last block time after a
 * localized prefix, and the site icon.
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

public class ListItem_Report_XSite extends ArrayAdapter<Common.XSiteLogData>
{
	private Context context = null;
	
	public ListItem_Report_XSite(Context _context, ArrayList<Common.XSiteLogData> logList) 
	{
		super(_context, 0, logList);
		
		context = _context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Common.XSiteLogData data = getItem(position);
		
		PointerView pointer = null;
		if(convertView == null)
		{			
			// Only fresh rows get a new holder; recycled rows already carry the one stored in
			// their tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_report, null);
			
			pointer = new PointerView(convertView);
			convertView.setTag(pointer);
		}
		else
		{
			pointer = (PointerView) convertView.getTag();
		}
		
		// The URL goes into the same label view that the other report adapters use for names.
		pointer.GetUrlView().setText(data.siteLogUrl);
		
		String xdate = context.getString(R.string.Report_LastBlockTime) + data.siteLogTime;
		pointer.GetDateView().setText(xdate);		
		
		pointer.GetIconView().setImageResource(R.drawable.icon_blocklist_site);
	
		return convertView;
	}
		
	/**
	 * Finds each child view by id on first use and keeps the reference for later binds of the same
	 * row.
	 */
	private class PointerView
	{
		private View itemView = null;
		
		public PointerView(View _itemView)
		{
			itemView = _itemView;
		}
		
		private ImageView iconView = null;
		private TextView urlView = null;
		private TextView dateView = null;
		
		public ImageView GetIconView()
		{
			if(iconView == null)
			{
				iconView = (ImageView) itemView.findViewById(R.id.iv_Icon);
			}
			return iconView;
		}
		
		public TextView GetUrlView()
		{
			if(urlView == null)
			{
				urlView = (TextView) itemView.findViewById(R.id.tv_LabelName);
			}
			return urlView;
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
