/*
 * Supplies URL suggestions for an auto-complete input. A Filter queries xkDBMan.SelectAutoURL with
 * the typed text off the UI thread, publishResults swaps the matches into autoUrlList, and getView
 * renders each entry. The adapter reports to its owner only through the Handler passed in. After
 * each filtering pass it sends 519 or 520, depending on whether anything matched, and when an
 * entry's add button is tapped it sends a message with what 517 carrying that entry's URL. While
 * filtering, it also sets the shared xkMan.isAutoUrlListShown flag from the match count.
 */
package com.zenrarex.xkbrowser.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkMan;

import java.util.ArrayList;

public class Layout_AutoInput extends ArrayAdapter<xkStruct.AutoUrlData> implements Filterable {
    /**
     * Backing list read by getCount and getItem. It is replaced as a whole in publishResults
     * rather than modified, and it starts empty, so the count is 0 before any filtering.
     */
    private ArrayList<xkStruct.AutoUrlData> autoUrlList = new ArrayList<xkStruct.AutoUrlData>();
    /**
     * The handler is used without a null check in publishResults and in the add-button listener,
     * so it must be non-null by the time either runs.
     */
    private Handler handler = null;

    public Layout_AutoInput(Context context, Handler _handler) {
        // No resource id or initial items go to the super class, since getCount and getItem read
        // autoUrlList instead of the super class's own storage.
        super(context, 0);
        handler = _handler;
    }

    @Override
    public int getCount() {
        return autoUrlList.size();
    }

    @Override
    public xkStruct.AutoUrlData getItem(final int position) {
        // An out-of-range position falls back to the last entry, so position 5 on a 3-item list
        // returns item 2. Only an empty list gives null.
        try {
            return autoUrlList.get(position);
        } catch (IndexOutOfBoundsException e) {
            if (autoUrlList.size() > 0) {
                return autoUrlList.get(autoUrlList.size() - 1);
            }
        }
        return null;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        final xkStruct.AutoUrlData data = getItem(position);

        // Returns no row for a missing entry or for one whose url or title is null.
        if (data == null ||
                data.url == null ||
                data.title == null) {
            return null;
        } else {
            PointerView pv = null;
            // A recycled row keeps its PointerView in the tag, so the child lookups run once per
            // inflated row.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.sb_listitem_autourl, null);
                pv = new PointerView(view);
                view.setTag(pv);
            } else {
                pv = (PointerView) view.getTag();
            }

            pv.GetTitleView().setText(data.url);
            pv.GetUrlView().setText(data.title);
            // A new listener is set on every bind, so a recycled row's button posts the URL of the
            // entry it currently shows, not the one it was first bound to.
            pv.GetAddBtn().setOnClickListener( new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Message m = handler.obtainMessage();
                    m.obj = data.url;
                    m.what = 517;
                    handler.sendMessage(m);
                }
            });
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is replaced here, on the UI thread the list view reads it on.
                if (results != null && results.values != null) {
                    autoUrlList = (ArrayList<xkStruct.AutoUrlData>) results.values;
                }
                // 519 shows the auto-input list, 520 hides it
                if (results != null && results.count > 0) {
                    handler.sendEmptyMessage(519);
                } else {
                    handler.sendEmptyMessage(520);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // With a null constraint, values stay null and count stays 0. publishResults then
                // keeps the old list and sends 520, and the shared flag keeps its previous value.
                if (constraint != null) {
                    // Filter runs this off the UI thread, so the matches only go into the results;
                    // publishResults puts them in the adapter.
                    ArrayList<xkStruct.AutoUrlData> matches = xkDBMan.SelectAutoURL(constraint.toString());
                    filterResults.values = matches;
                    filterResults.count = matches.size();

                    // The flag is written on the filtering thread, before publishResults sends the
                    // show or hide message.
                    if(filterResults.count>0){
                        xkMan.isAutoUrlListShown = true;
                    }else{
                        xkMan.isAutoUrlListShown = false;
                    }
                }
                return filterResults;
            }
        };
    }

    private class PointerView {
        private View rootView = null;
        private TextView titleView = null;
        private TextView urlView = null;
        private ImageView addButton = null;

        public PointerView(View view) { rootView = view; }

        public TextView GetTitleView() {
            if (titleView == null) {
                titleView =
                        (TextView) rootView.findViewById(R.id.tv_Title);
            }
            return titleView;
        }

        public TextView GetUrlView() {
            if (urlView == null) {
                urlView =
                        (TextView) rootView.findViewById(R.id.tv_Url);
            }
            return urlView;
        }

        public ImageView GetAddBtn() {
            if (addButton == null) {
                addButton =
                        (ImageView) rootView.findViewById(R.id.btn_UrlAdd);
            }
            return addButton;
        }
    }
}
