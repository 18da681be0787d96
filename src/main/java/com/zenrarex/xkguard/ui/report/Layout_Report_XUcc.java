/*
 * Shows the blocked-UCC log as a paged list. The constructor inflates the report layout, loads the
 * first page from xkDBMan, and then either binds it to a ListView through ListItem_Report_XUcc or
 * shows the empty-state panel. When the user scrolls to the end of a full page, onScroll appends
 * more rows to the list the adapter wraps and refreshes it, sending message codes to the supplied
 * handler before and after the fetch.
 */
package com.zenrarex.xkguard.ui.report;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.xkguard.Common;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;

import java.util.ArrayList;

public class Layout_Report_XUcc extends LinearLayout implements android.widget.AbsListView.OnScrollListener
{
	private Context context = null;
	private Handler handler = null;
	private ListItem_Report_XUcc adapter = null;
	private ArrayList<Common.XUccLogData> logList = null;
	
	private final int pageSize = 20;
	/**
	 * Pages loaded so far; pageIndex * pageSize is the row count a completely filled list holds,
	 * which is 20 after construction.
	 */
	private int pageIndex = 1;
	
	public Layout_Report_XUcc(Context _context, Handler _handler)
	{
		super(_context);
		
		context = _context;
		handler = _handler;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View mainView = inflater.inflate(R.layout.layout_report, this, false);		
		addView(mainView);
		
		setupList(mainView);
		// Sent after setupList, so the list or the empty panel is already in place when the
		// handler reacts.
		handler.sendEmptyMessage(101);
	}
	
	private void setupList(View root)
	{		
		logList = xkDBMan.GetBlockUccLogData(pageIndex * pageSize);
		if(logList.size() > 0)
		{
			adapter = new ListItem_Report_XUcc(context, logList);

			ListView lv = (ListView) root.findViewById(R.id.lv_report);
			lv.setAdapter(adapter);
			// The listener is attached only when rows exist, so onScroll never runs with a null
			// adapter.
			lv.setOnScrollListener(this);
		}
		else
		{
			root.findViewById(R.id.layout_report).setVisibility(View.GONE);
			
			root.findViewById(R.id.layout_report_empty).setVisibility(View.VISIBLE);
			((TextView)root.findViewById(R.id.tv_Info2)).setText(R.string.Report_Empty_XMovieInfo);
		}		
	}
	
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    	if(totalItemCount <= 0) 
    		return;
    	
    	// load the next page once the end is reached and the last page was full
    	boolean loadMore = (firstVisibleItem + visibleItemCount) == totalItemCount;
    	if(loadMore)
    	{
    		// Stops paging after a short page. If the first fetch returned 15 rows, 1 * 20 != 15
    		// and nothing more is requested; if it returned 20 rows, they match and page 2 is
    		// fetched.
    		if(pageIndex * pageSize != totalItemCount)
    			return;

    		pageIndex++;
    		
    		handler.sendEmptyMessage(103);
    		
    		// Reads the page ending at pageIndex * pageSize, e.g. rows 21-40 on page 2.
    		logList.addAll(xkDBMan.GetBlockUccLogData(pageIndex * pageSize));
    		
    		handler.sendEmptyMessage(104);
    		
    		// The adapter wraps logList itself, so appending to it and notifying is enough to show
    		// the new rows.
    		adapter.notifyDataSetChanged();
    	}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
}
