/*
 * Holds one web tab view per saved tab state and pages them in a ViewPager. instantiateItem and
 * destroyItem attach and detach the stored views rather than create them, so each page's key
 * object is the view itself. The constructor builds the tabs from the state list and records the
 * current one's position in startPos for getStartPos to return. Removing tabs detaches the adapter
 * from the pager first and reattaches it afterwards, and onDestroy runs on each removed tab.
 */
package com.zenrarex.xkbrowser.ui;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.zenrarex.xkbrowser.xkStruct;

import java.util.ArrayList;

public class Layout_WebBody extends PagerAdapter {
    private ArrayList<ListItem_WebTab> tabs = new ArrayList<ListItem_WebTab>();
    private int startPos = 0;

    public Layout_WebBody(Activity activity, Handler handler, ArrayList<xkStruct.StateTabListData> states, int currentId, boolean startedFromApp) {
        for (int i = 0; i < states.size(); i++) {
            xkStruct.StateTabListData data = states.get(i);

            ListItem_WebTab view = new ListItem_WebTab(activity, handler);
            view.SetId(data.index);
            view.SetCurrentUrl(data.url);
            // Only state 1 turns desktop mode on; any other value leaves it off.
            view.SetDesktopMode(data.state == 1 ? true : false);
            view.SetCurItem(false);

            // The tab matching currentId becomes current and gets its back list restored, but not
            // when an app started the browser. If no tab matches, startPos stays 0.
            if (data.index == currentId && !startedFromApp) {
                startPos = i;
                view.SetCurItem(true);
                view.SetBackList(data.index);
            }

            tabs.add(view);
        }
    }

    public int getStartPos() {
        return startPos;
    }

    @Override public Object instantiateItem(ViewGroup parent, int position) {
        // The pager receives the stored tab itself, which isViewFromObject then matches by
        // identity.
        View v = tabs.get(position);
        parent.addView(v);
        return v;
    }

    @Override public void destroyItem(ViewGroup parent, int position, Object object) {
        parent.removeView(tabs.get(position));
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    public int addView(ListItem_WebTab tab) {
        // New tabs always go at the end. The returned index is the old size, for example 3 when
        // three tabs were present.
        int position = tabs.size();
        tabs.add(position, tab);
        notifyDataSetChanged();
        return position;
    }

    public int removeView(ViewPager pager, int position) {
        // Detaching the adapter makes the pager drop its pages before the list shrinks. Setting it
        // again rebuilds them from the shortened list, where the returned position now holds the
        // tab that followed, if any.
        pager.setAdapter(null);
        tabs.get(position).onDestroy();
        tabs.remove(position);
        pager.setAdapter(this);
        notifyDataSetChanged();
        return position;
    }

    public void removeAllViews(ViewPager pager) {
        // All tabs are destroyed while detached, and a fresh list is assigned, so the pager is
        // reattached to an empty adapter.
        pager.setAdapter(null);
        SetAllWebViewDestroy();
        for (int i = 0; i < tabs.size(); i++) {
            tabs.remove(i);
        }
        tabs = new ArrayList<ListItem_WebTab>();
        pager.setAdapter(this);
        notifyDataSetChanged();
    }

    public ListItem_WebTab getView(int position) {
        return tabs.get(position);
    }

    /**
     * Clears the current mark on every tab. Nothing in this adapter sets a new one afterwards.
     */
    public void SetAllCurItemFalse() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).SetCurItem(false);
        }
    }

    public void SetAllWebViewDestroy() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).onDestroy();
        }
    }
}
