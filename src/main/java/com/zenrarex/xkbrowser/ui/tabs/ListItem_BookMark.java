/*
 * Adapter that binds BookMarkData items to grid cells for Layout_BookMark, which shares the list
 * with it and calls AddItem and Replace. Each getView stores the current position on the item and
 * attaches fresh listeners. A tap records the URL in xkMan.bookmarkUpdateData and sends message
 * 540. A long press opens a five-entry dialog that sends 540, 541 or 543, copies the URL, or
 * deletes the item. A delete removes the item from the list and the database, then asks the layout
 * to refresh its blank view.
 */
package com.zenrarex.xkbrowser.ui.tabs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.R;
import com.zenrarex.xk.commonlib.xkVerCheck;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkMan;

import java.util.ArrayList;

/**
 * 书签网格的适配器
 */
@SuppressLint("NewApi")
public class ListItem_BookMark extends BaseAdapter {
	/**
	 * The list passed to the constructor is held by reference, so additions and removals here
	 * change the caller's list as well.
	 */
	private ArrayList<xkStruct.BookMarkData>  bookmarks=null;
	private Context context = null;
	private Handler handler = null;
	private Layout_BookMark layout = null;
	public ListItem_BookMark(Context context,ArrayList<xkStruct.BookMarkData> bookmarks, Handler handler,Layout_BookMark layout) {
		this.context = context;
		this.handler = handler;
		this.bookmarks = bookmarks;
		this.layout = layout;
	}

	@Override
	public xkStruct.BookMarkData getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when items shift.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final xkStruct.BookMarkData bookmark = getItem(position);
		// The position is rewritten on every bind. Delete, Edit and Replace all rely on this value
		// being the item's current index.
		bookmark.position = position;
		PointerView pointView;
		// Holder pattern: a new row gets a PointerView stored as its tag, and recycled rows reuse
		// that tag.
		if(convertView == null)
		{//构造bookmark 的 rowView。
			convertView = LayoutInflater.from(context).inflate(R.layout.sb_listitem_bookmark, null);
			pointView = new PointerView(convertView);
			convertView.setTag(pointView);
		}
		else
			pointView = (PointerView)convertView.getTag();
		
		// name goes to the image loader and title is shown.
		xkMan.imageLoader.DisplayImage(bookmark.name, pointView.GetIconView());
		pointView.GetTitleView().setText(bookmark.title);
		
		// Listeners are reattached on every bind so that a recycled row captures the bookmark it
		// now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a plain tap sets the shared bookmarkUpdateData fields; choosing "Go to" in
				// the dialog sends 540 without them.
				xkMan.bookmarkUpdateData.updated= true;
				xkMan.bookmarkUpdateData.url = bookmark.url;
				
				Message msg = handler.obtainMessage();
				msg.what = 540;
				msg.obj = bookmark.url;
				handler.sendMessage(msg);		
				
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			@SuppressLint("NewApi")
			public boolean onLongClick(View v) {
				
				new AlertDialog.Builder(context)
				.setItems(R.array.SB_BookMark_AlertList,
				new DialogInterface.OnClickListener() {
					@Override														
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int which) {
						Message msg = handler.obtainMessage();
						// The which index follows the order of entries in
						// R.array.SB_BookMark_AlertList, so cases 0 to 4 must stay aligned with
						// that array.
						switch(which)
						{
							case 0: //Go to
								msg.what = 540;
								msg.obj = bookmark.url;
								handler.sendMessage(msg);
								break;
							case 1: //New tab open
								msg = handler.obtainMessage();
								msg.what = 541;
								msg.obj = bookmark.url;
								handler.sendMessage(msg);
								break;
							case 2: //Edit bookmark
								msg = handler.obtainMessage();
								msg.what = 543;
								msg.obj = bookmark;
								handler.sendMessage(msg);
								break;
							case 3: //Copy(present url)						
								// From HONEYCOMB upward the content ClipboardManager and ClipData
								// are used; older systems use the text ClipboardManager's setText.
								if(xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB))
								{
									ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("label", bookmark.url);
								     cm.setPrimaryClip(clip);
								}
								else
								{
									android.text.ClipboardManager cm = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
									cm.setText(bookmark.url);
								}
								Toast.makeText(context, context.getString(R.string.SB_ClipBoardCopy), Toast.LENGTH_SHORT).show();
							
								break;
							case 4: //Delete		
								// Removes by the stored index, remove(int), before deleting from
								// the database, and then calls the layout so the empty view
								// appears after the last item is deleted.
								bookmarks.remove(bookmark.position);
								ListItem_BookMark.this.notifyDataSetChanged();
								xkDBMan.DeleteBookMark(bookmark);
								layout.SetShowBlankView();
								break;
						}
					}
				})
				.show();			
				
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
		
		/*adding background image*/
		pointView.GetIconView().setBackgroundResource(R.drawable.sb_bg_sitelist);
				
		return convertView;
	}

	public void AddItem(xkStruct.BookMarkData bookmark)
	{
		// Null is ignored. Inserting at index 0 puts the newest bookmark first and shifts the
		// others down by one.
		if(bookmark != null)
		{
			bookmarks.add(0, bookmark);  
			notifyDataSetChanged();
		}
	}
	public void Replace(xkStruct.BookMarkData bookmark, int replacePosition)
	{
		// -1 means no position came back from the editor. Otherwise, for example, Replace(b, 2)
		// removes index 2 and inserts b there, leaving the size unchanged.
		if(replacePosition != -1)
		{
			bookmarks.remove(replacePosition);
			bookmarks.add(replacePosition, bookmark);						
			notifyDataSetChanged();	
		}
	}
	@Override
	public int getCount() {
		return bookmarks.size();
	}
	/**
	 * Looks up child views lazily and caches them per row, so findViewById runs once per row view.
	 */
	private class PointerView{
		private View rowView = null;
		private ImageView iconView = null;
		private TextView titleView = null;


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
	}
}
