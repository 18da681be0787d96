/*
 * Supplies list rows for a collection of TelecomInfo items, inflating listitem_telecom for each
 * new row and writing the item's GetTelecom() text into its tv_Items view. A PointerView holder is
 * stored in each row's tag, so a recycled row reuses its holder and skips the inflate.
 */
package com.zenrarex.xkguard.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.struct.TelecomInfo;

import java.util.List;

public class ListItem_Telecom extends ArrayAdapter<TelecomInfo> {
	private Context context = null;
	
	public ListItem_Telecom(Context context, List<TelecomInfo> items) {
		super(context, 0, items);
		this.context = context;
	}
	
	@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
		TelecomInfo item = getItem(position);
		PointerView holder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_telecom, parent, false);
			holder = new PointerView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (PointerView) convertView.getTag();
		}
		
		String telecom = item.GetTelecom();
		holder.GetTextView().setText(telecom);
		
		return convertView;
	}
	
	private class PointerView {
		private View view = null;
		private TextView textView = null;
		
		public PointerView(View view) {
			this.view = view;
		}
		
		public TextView GetTextView() {
			// The lookup runs once per row view; later calls on a recycled row return the cached
			// TextView.
			if (textView == null) {
				textView = (TextView) view.findViewById(R.id.tv_Items);
			}
			
			return textView;
		}
	}
}
