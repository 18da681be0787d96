/*
 * Hosts report pages in a ViewFlipper. A tap on one of four report icons first calls that
 * category's xkDBMan delete method, then builds the matching report page, tags it and adds it to
 * the flipper. The page's constructor posts message 101 to mHandler, which slides forward and sets
 * the title from the page's tag. Going back (back icon, back key or message 102) slides to the
 * previous child and removes the page that was showing. At the first child it restores the main
 * title. currentLayout holds the last page created, and the activity finishes itself whenever it
 * pauses.
 */
package com.zenrarex.xkguard.ui.report;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.Activity_Main;
import com.zenrarex.xkguard.xkDBMan;

public class Activity_Report extends Activity implements OnClickListener {
	private ViewFlipper viewFlipper = null;
	private LinearLayout currentLayout = null;
	private View lockedView = null;
	private RelativeLayout rootLayout = null;
	private TextView titleView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		// The orientation is left unspecified only on API 26 (O) exactly. Every other API level
		// locks the screen to portrait.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    	
    	initViews();		
    }
    
    @Override
    protected void onDestroy() {
    	Log.e("Report", "onDestroy!");
    	// currentLayout is never cleared when its page is popped, so this checks the last page
    	// opened. Only an XApp page has an image loader to release, and every page this activity
    	// creates has a tag.
    	if(currentLayout != null && currentLayout.getTag().toString().equalsIgnoreCase("XApp")) {
    		Log.e("Report", "XApp!");
    		Log.e("Report", "Destory XApp ImageLoader!");
    		((Layout_Report_XApp)currentLayout).DestroyImageLoaderThread();
    	}
    	
    	super.onDestroy();
    }
    
    private void initViews() {

    	titleView = (TextView) findViewById(R.id.tv_Title);
    	viewFlipper = (ViewFlipper) findViewById(R.id.vf_report);
    	findViewById(R.id.iv_report_xapp).setOnClickListener(this);
    	findViewById(R.id.iv_report_xmovie).setOnClickListener(this);
    	findViewById(R.id.iv_report_xsite).setOnClickListener(this);
    	findViewById(R.id.iv_report_xucc).setOnClickListener(this);
    	findViewById(R.id.iv_back).setOnClickListener(this);
    	rootLayout = (RelativeLayout) findViewById(R.id.layout_report_root);
    }

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Each tap adds a new page at the end of the flipper without showing it. The slide happens
		// later, when the page's queued message 101 is handled.
		if(id == R.id.iv_report_xapp) {	
			xkDBMan.DeleteAppLogThreeMonthAgo();
			currentLayout = new Layout_Report_XApp(this, mHandler);
			// mHandler and onDestroy compare this tag to pick the title and to decide on cleanup.
			currentLayout.setTag("XApp");
			viewFlipper.addView(currentLayout);
		} else if(id == R.id.iv_report_xmovie) {
			xkDBMan.DeleteMovieLogThreeMonthAgo();
			currentLayout = new Layout_Report_XMovie(this, mHandler);
			currentLayout.setTag("XMovie");
			viewFlipper.addView(currentLayout);
		} else if(id == R.id.iv_report_xsite) {
			xkDBMan.DeleteSiteLogThreeMonthAgo();
			currentLayout = new Layout_Report_XSite(this, mHandler);
			currentLayout.setTag("XSite");
			viewFlipper.addView(currentLayout);
		} else if(id == R.id.iv_report_xucc) {
			xkDBMan.DeleteUccLogThreeMonthAgo();
			currentLayout = new Layout_Report_XUcc(this, mHandler);
			currentLayout.setTag("XUcc");
			viewFlipper.addView(currentLayout);
		} else if(id == R.id.iv_back) {
			goBack();
		}
		return;
	}
	
	private void goBack() {
		// Back from a report page slides to the previous child. cid is read before showPrevious,
		// so the page being left is removed rather than the one now shown.
		if(viewFlipper.getDisplayedChild() > 0) {
			int cid = viewFlipper.getDisplayedChild();
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Activity_Report.this, R.anim.anim_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Activity_Report.this, R.anim.anim_right_out));
			viewFlipper.showPrevious();
			viewFlipper.removeViewAt(cid);
			if(viewFlipper.getDisplayedChild() == 0) {
				titleView.setText(R.string.Report_Title);
			} 
		}  else {
			// At the first child, the back icon returns to Activity_Main. CLEAR_TOP with
			// SINGLE_TOP brings an existing instance to the front instead of stacking a new one,
			// and finish() closes this screen.
			Intent intent = new Intent(Activity_Report.this, Activity_Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Reached when the first child is showing, because super.onKeyUp turns a tracked back
		// release into onBackPressed. The intent matches the back icon's, and super then finishes
		// this activity.
		Intent intent = new Intent(Activity_Report.this, Activity_Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the first back press and calling startTracking makes the release arrive in
		// onKeyUp with isTracking true. Repeated presses go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			event.startTracking();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
				&& !event.isCanceled()) {

			if(lockedView != null)
				return true;

			// After popping a page this returns true, which keeps super.onKeyUp from calling
			// onBackPressed. Only the first-child case leaves the activity.
			if(viewFlipper.getDisplayedChild() > 0) {
				int cid = viewFlipper.getDisplayedChild();
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Activity_Report.this, R.anim.anim_right_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Activity_Report.this, R.anim.anim_right_out));
				viewFlipper.showPrevious();
				viewFlipper.removeViewAt(cid);
				if(viewFlipper.getDisplayedChild() == 0) {
					titleView.setText(R.string.Report_Title);
				} 
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onPause()
	{		
		// Finishing on every pause means leaving the screen discards all opened pages. Coming back
		// starts again at the first child.
		this.finish();
		super.onPause();
	}
	
	/**
	 * Handler() with no looper binds to the thread that creates the activity. Page messages
	 * therefore run on that thread after the current call returns.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A page sends 101 from its constructor, but the message is handled only after onClick
			// has stored currentLayout, tagged it and added it. The tag read here therefore
			// belongs to the new page.
			case 101: // slide forward to the added report page
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Activity_Report.this, R.anim.anim_left_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Activity_Report.this, R.anim.anim_left_out));
				viewFlipper.showNext();
				// The comparison ignores case, so "Xapp" matches the "XApp" tag set in onClick.
				if(currentLayout.getTag().toString().equalsIgnoreCase("Xapp")){
					titleView.setText(R.string.Report_BlockApp_Title);
				} else if(currentLayout.getTag().toString().equalsIgnoreCase("XMovie")) {
					titleView.setText(R.string.Report_BlockMovie_Title);
				} else if(currentLayout.getTag().toString().equalsIgnoreCase("XSite")) {
					titleView.setText(R.string.Report_BlockSite_Title);
				} else if(currentLayout.getTag().toString().equalsIgnoreCase("XUcc")) {
					titleView.setText(R.string.Report_BlockUcc_Title);
				}
				break;
			// Same pop as goBack and onKeyUp, except that at the first child it does not leave the
			// activity.
			case 102: // slide back to the previous page
				if(viewFlipper.getDisplayedChild() > 0) {
					int cid = viewFlipper.getDisplayedChild();
					viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Activity_Report.this, R.anim.anim_right_in));
					viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Activity_Report.this, R.anim.anim_right_out));
					viewFlipper.showPrevious();
					viewFlipper.removeViewAt(cid);
				}
				if(viewFlipper.getDisplayedChild() == 0) {
					titleView.setText(R.string.Report_Title);
				} 
				break;
			// Messages 103 and 104, which the report pages send around loading more rows, land
			// here and do nothing.
			default:
				break;

			}
		}
	};
}
