/*
 * Renders blocked-video log rows in the shared listitem_report layout, reusing recycled rows
 * through a PointerView holder kept in each row's tag. Each row shows the file name taken from the
 * logged path, the block time after a localized prefix, and a fixed video icon.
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

public class ListItem_Report_XMovie extends ArrayAdapter<Common.XMovieLogData>
{
	private Context context = null;
	
	public ListItem_Report_XMovie(Context _context, ArrayList<Common.XMovieLogData> logList) 
	{
		super(_context, 0, logList);
		
		context = _context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Common.XMovieLogData data = getItem(position);
		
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
		
		String fileReason = data.movieLogReason;
		// Keeps the part after the last slash, so "/sdcard/Movies/clip.mp4" gives "clip.mp4". With
		// no slash, lastIndexOf returns -1, the start index becomes 0 and the whole string is
		// shown.
		String fileName = fileReason.substring(fileReason.lastIndexOf("/") + 1);
		pointer.GetFileNameView().setText(fileName);
		
		String xdate = context.getString(R.string.Report_BlockTime) + data.movieLogTime;
		pointer.GetDateView().setText(xdate);		
		
		// Set on every bind even though the icon never changes, so a recycled row always shows
		// this one.
		pointer.GetIconView().setImageResource(R.drawable.icon_blocklist_video);
	
		return convertView;
	}
		
	/**
	 * Caches the three child views of one row, each found by id only the first time its getter
	 * runs.
	 */
	private class PointerView
	{
		private View itemView = null;
		
		public PointerView(View _itemView)
		{
			itemView = _itemView;
		}
		
		private ImageView iconView = null;
		private TextView fileNameView = null;
		private TextView dateView = null;
		
		public ImageView GetIconView()
		{
			if(iconView == null)
			{
				iconView = (ImageView) itemView.findViewById(R.id.iv_Icon);
			}
			return iconView;
		}
		
		public TextView GetFileNameView()
		{
			if(fileNameView == null)
			{
				fileNameView = (TextView) itemView.findViewById(R.id.tv_LabelName);
			}
			return fileNameView;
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
