/*
 * A report page for the site log rows from xkDBMan, built like the other report pages. It inflates
 * the shared report layout and loads the first page of rows. It then shows them in a list with a
 * scroll listener, or shows the empty panel with the site text. The constructor queues message 101
 * so Activity_Report slides to it. Reaching the end of the list fetches the next page and appends
 * it.
 */
package com.zenrarex.xkguard.ui.report;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.xkguard.Common;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;

import java.util.ArrayList;

public class Layout_Report_XSite extends LinearLayout implements OnScrollListener{
	private Context context;
	private Handler handler;
	private ArrayList<Common.XSiteLogData> logs;
	private ListItem_Report_XSite adapter;
	private final int pageSize = 20;
	/**
	 * Starts at 1. page * pageSize equals the list size only while every fetch has come back full.
	 */
	private int page = 1;
	public Layout_Report_XSite(Context context, Handler handler) {
		super(context);
		
		this.context = context;
		this.handler = handler;
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_report, this, false);
		addView(view);
		
		loadLogs(view);
		
		// slide forward to this page
		this.handler.sendEmptyMessage(101);
	}
	
	private void loadLogs(View view) {
		// Argument is where the page ends: 1 * 20 reads rows 1-20 on first load.
		logs = xkDBMan.GetBlockSiteLogData(page * pageSize);
		// When nothing is found, no adapter or scroll listener is set, so onScroll never runs and
		// adapter stays null.
		if(logs.size() > 0) {
			adapter = new ListItem_Report_XSite(context,logs);
			ListView lvreport = (ListView)view.findViewById(R.id.lv_report);
			lvreport.setAdapter(adapter);
			lvreport.setOnScrollListener(this);
		} else {
			view.findViewById(R.id.layout_report).setVisibility(View.GONE);	
			view.findViewById(R.id.layout_report_empty).setVisibility(View.VISIBLE);
			((TextView)view.findViewById(R.id.tv_Info2)).setText(R.string.Report_Empty_XSiteInfo);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Acts only when the last row is on screen. The totalItemCount > 0 test skips callbacks
		// for an empty list.
		if(totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {

			// Loading stops after any short fetch. For example, 20 rows on page 1 lead to page 2
			// and a call with 40, while 9 rows give 9 != 20 and nothing more is fetched.
			if((page * pageSize) != totalItemCount) {
				return;
			}
			
			page++;
			// Activity_Report's handler does nothing with 103 or 104. The database read happens
			// synchronously inside this scroll callback.
			handler.sendEmptyMessage(103);
			ArrayList<Common.XSiteLogData> newlist = xkDBMan.GetBlockSiteLogData(page * pageSize);
			logs.addAll(newlist);
			handler.sendEmptyMessage(104);
			// Makes the list re-read the adapter after the new rows were appended.
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
