/*
 * A ViewPager whose swiping can be switched: while swipeEnabled is false, both touch handlers
 * return false, so drags are neither intercepted nor used to change pages.
 */
package com.zenrarex.xkbrowser.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwitchViewPager extends ViewPager {

	/**
	 * Starts false, so a new pager ignores swipes until SetSwipe(true) is called.
	 */
	private boolean swipeEnabled = false;

	public SwitchViewPager(Context context) {
		super(context);
	}

	public SwitchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean SetSwipe(boolean value){
		swipeEnabled = value;
		return swipeEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (swipeEnabled) {
			return super.onInterceptTouchEvent(event);	
		}
		else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (swipeEnabled) {
			return super.onTouchEvent(event);
		}
		else {
			return false;
		}
	}
}
