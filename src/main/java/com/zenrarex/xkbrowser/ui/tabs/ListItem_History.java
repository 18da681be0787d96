/*
 * Adapter that binds HistoryData items to list rows for Layout_History, showing an icon, the title
 * and a shortened URL. Each row's close button deletes that entry from the database and from the
 * shared list. Tapping a row sends message 540 with its URL to the handler. clearHistory empties
 * everything at once. As with the bookmark adapter, every bind writes the current index into the
 * item for later removal.
 */
package com.zenrarex.xkbrowser.ui.tabs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkMan;

import java.util.ArrayList;

/**
 * 历史记录列表的适配器
 */
public class ListItem_History extends BaseAdapter { 	//adapter
	/**
	 * Held by reference, so the caller's list is the one emptied and shrunk.
	 */
	private ArrayList<xkStruct.HistoryData>  histories=null;
	private Context context = null;
	private Handler handler = null;
	public ListItem_History(Context context,ArrayList<xkStruct.HistoryData> histories, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.histories = histories;
	}

	@Override
	public xkStruct.HistoryData getItem(int position) {
		return histories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final xkStruct.HistoryData history = getItem(position);
		// The index stored here is what the close button later removes by.
		history.position = position;
		PointerView pointView;
		// Holder pattern: a new row stores its PointerView as a tag, and recycled rows reuse it.
		if(convertView == null)
		{//构造history 的 rowView。
			convertView = LayoutInflater.from(context).inflate(R.layout.sb_listitem_history, null);
			pointView = new PointerView(convertView);
			convertView.setTag(pointView);
		}
		else
			pointView = (PointerView)convertView.getTag();
		
		// name goes to the image loader, title is shown as the title, and url goes through
		// SB_MainUrlCutter into the URL view.
		xkMan.imageLoader.DisplayImage(history.name, pointView.GetIconView());//display图标

		pointView.GetTitleView().setText(history.title);
		pointView.GetUrlView().setText(xkMan.SB_MainUrlCutter(history.url));

		// Reattached on every bind so that a recycled row deletes the entry it currently shows.
		pointView.GetCloseBtn().setOnClickListener(new View.OnClickListener() {//close 按钮事件

			@Override
			public void onClick(View v) {	
				// name must be "His" followed by an integer, e.g. "His12" deletes row 12; any
				// other suffix makes parseInt throw. The item is then removed by its stored
				// position.
				xkDBMan.DeleteHistory(Integer.parseInt(history.name.substring("His".length())));
				histories.remove(history.position);
				ListItem_History.this.notifyDataSetChanged();
				
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Message msg = handler.obtainMessage();
				msg.what = 540;
				// url is what gets sent as the URL for 540.
				msg.obj = history.url;
				handler.sendMessage(msg);		
				
			}
		});
		
		return convertView;
	}
	
	void clearHistory()
	{
		// The in-memory list is cleared and refreshed before all database rows are deleted.
		histories.clear();
		ListItem_History.this.notifyDataSetChanged();
		xkDBMan.DeleteAllHistory();
	}
	@Override
	public int getCount() {
		return histories.size();
	}


	/**
	 * Caches the four child views lazily, looking each up with findViewById only on first use.
	 */
	private class PointerView{
		private View rowView = null;
		private ImageView iconView = null;
		private TextView titleView = null;
		private TextView urlView = null;
		private ImageButton closeButton = null;

		public PointerView(View rowView){
			this.rowView = rowView;
		}		
		public ImageView GetIconView() {
			if(iconView == null)
				iconView = (ImageView)rowView.findViewById(R.id.iv_Icon);
			return iconView;
		}	
		public TextView GetTitleView()
		{
			if(titleView == null)
				titleView = (TextView)rowView.findViewById(R.id.tv_Title);
			return titleView;
		}
		public TextView GetUrlView()
		{
			if(urlView == null)
				urlView = (TextView)rowView.findViewById(R.id.tv_Url);
			return urlView;
		}
		public ImageButton GetCloseBtn()
		{
			if(closeButton == null)
				closeButton = (ImageButton)rowView.findViewById(R.id.btn_close);
			return closeButton;
		}
	}
}
