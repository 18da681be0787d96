/*
 * Renders blocked-UCC log rows for Layout_Report_XUcc, which keeps appending to the list it passes
 * in and then notifies this adapter. Each row, new or recycled through the PointerView holder in
 * its tag, shows the entry's title, the last block time and the UCC icon. When no title was
 * logged, the row shows the URL instead of the title.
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

public class ListItem_Report_XUcc extends ArrayAdapter<Common.XUccLogData>
{
	private final Context context;
	
	public ListItem_Report_XUcc(Context _context, ArrayList<Common.XUccLogData> logList) 
	{
		super(_context, 0, logList);
		
		context = _context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Common.XUccLogData data = getItem(position);
		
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
		
		String xlog = data.uccLogTitle;
		// Only a null title falls back to the URL; any non-null title, even a blank one, is shown
		// as it is.
		if(xlog == null)
			xlog = data.uccLogUrl;
		pointer.GetUrlView().setText(xlog);
		
		String xdate = context.getString(R.string.Report_LastBlockTime) + data.uccLogTime;
		pointer.GetDateView().setText(xdate);		
		
		pointer.GetIconView().setImageResource(R.drawable.icon_blocklist_ucc);
	
		return convertView;
	}
		
	/**
	 * Caches the row's icon, label and time views, each looked up once on its first request.
	 */
	private class PointerView
	{
		private final View itemView;
		
		public PointerView(final View _itemView)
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
