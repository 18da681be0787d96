/*
 * Manages one overlay window, added through WindowManager, that holds block and settings-request
 * panels and can cover them with a loading overlay. Init must run first: it stores the context and
 * window manager, sets the shared window parameters and creates the panel stack, and every add and
 * Finish relies on these. The first add inflates the root layout and adds it as a window; later
 * adds put panels into the same content area and remove the old top panel when the show animation
 * ends. Finish removes the window, clears all state and, unless told not to, sends the user home.
 */
package com.zenrarex.xkguard.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.block.ViewRequestSettingsAccessibility;
import com.zenrarex.xkguard.ui.block.ViewRequestSettingsUsageStatsManager;
import com.zenrarex.xkguard.ui.block.View_BlockAdmin;
import com.zenrarex.xkguard.ui.block.View_Block_Accessibility;

import java.util.ArrayList;

public class xkViewManager
{
	private static Context context = null;
	private static WindowManager windowManager = null;
	private static RelativeLayout rootLayout = null, contentLayout = null;
	private static LinearLayout overlayLayout = null, secondaryLayout = null;
	private static ArrayList<LinearLayout> layoutStack = null;
	private static String tag = "";
	/**
	 * One-shot flag: set by Finish(false) and cleared by the next Finish, so it skips the go-home
	 * step for a single call.
	 */
	private static boolean keepHome = false;
	/**
	 * Shared by every window this class adds; filled in by Init.
	 */
	private static WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	private static AnimationDrawable loadingAnimation = null;

	/**
	 * Guards adding panels and Finish so the window is not removed while a panel is being added.
	 */
	private static Object lock = new Object();

	@SuppressLint("HandlerLeak")
	private static final Handler handler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
		}
	};

	public static void Init( Context _context, WindowManager wManager )
	{
		context = _context;
		windowManager = wManager;

		layoutParams.windowAnimations = R.style.xkViewAnimation;
		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
		// TYPE_PHONE.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		else layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

		// No FLAG_NOT_FOCUSABLE is set, so the overlay can take focus and the panels receive Back
		// key events.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		layoutParams.format = PixelFormat.TRANSLUCENT;

		// Init replaces the stack, so calling it again drops any panels recorded before.
		layoutStack = new ArrayList<>();
	}

	private static void addLayout( LinearLayout layout )
	{
		addLayoutWithParams( layout, layoutParams );
	}

	private static void addLayoutWithParams( LinearLayout layout, WindowManager.LayoutParams layoutParams )
	{
		synchronized (lock)
		{
			// A panel requested while a change is still animating is dropped silently. For
			// example, BlockAdmin called during the previous panel's show animation adds nothing.
			if ( !xkAniLoadingEnd.ViewChangeAnimation.isAnimationFinish() ) return;

			// The window is created lazily on the first add after Init or Finish; until then
			// IsView is false and ShowLoading does nothing.
			if ( rootLayout == null )
			{
				rootLayout = (RelativeLayout) LayoutInflater.from( context ).inflate( R.layout.xkviewmanager, null );
				contentLayout = (RelativeLayout) rootLayout.findViewById( R.id.rl_View );
				overlayLayout = (LinearLayout) rootLayout.findViewById( R.id.ll_OverView );
				overlayLayout.setTag( "" );
				windowManager.addView( rootLayout, layoutParams );
			}

			layoutStack.add( layout );

			View view = null;
			// The current top child is captured before the new panel is added and is removed when
			// the new panel's show animation ends. So if the content holds panel A and panel B is
			// added, A is removed once B has appeared.
			int childCount = contentLayout.getChildCount();
			if ( childCount > 0 ) view = contentLayout.getChildAt( childCount - 1 );
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_show);
			animation.setAnimationListener(new xkAniLoadingEnd.ViewChangeAnimation(contentLayout, view));
			layout.setAnimation(animation);

			contentLayout.addView( layout );

			// The new panel takes focus so its dispatchKeyEvent receives Back.
			layout.setFocusableInTouchMode( true );
			layout.requestFocus();
		}
	}

	public static void Finish( boolean reset )
	{
		// reset false means stay where the user is: the home step in Finish() is skipped once.
		if ( !reset ) keepHome = true;
		Finish();
	}

	public static void Finish()
	{
		synchronized ( lock )
		{
			// keepHome is cleared right after use, so the next Finish goes home unless told
			// otherwise again.
			if ( !keepHome ) xkUtil.GoHome();
			keepHome = false;
			if ( rootLayout != null )
			{
				windowManager.removeView( rootLayout );
				rootLayout = null;
				contentLayout = null;
				overlayLayout = null;
			}
			// Resets the shared animation flag so an animation cut short by removing the window
			// cannot block the next add.
			xkAniLoadingEnd.ViewChangeAnimation.SetAnimationFinish( true );

			layoutStack.clear();
			if ( handler.hasMessages( 6 ) ) handler.removeMessages( 6 );
		}
	}

	public static boolean IsView()
	{
		return ( rootLayout != null );
	}

	public static void ShowLoading( boolean show )
	{
		ShowLoading( show, 0L );
	}

	/**
	 * Does nothing until the window exists. A hideAfter above zero schedules a hide:
	 * ShowLoading(true, 3000) hides after 3000 ms, while 0 keeps it until ShowLoading(false). new
	 * Handler() binds to the calling thread's Looper, so a delayed hide must be requested from a
	 * Looper thread.
	 */
	public static void ShowLoading( boolean showOrHide, long hideAfter )
	{
		if ( ( overlayLayout == null ) ) return;
		if ( showOrHide )
		{
			// Already loading: the existing overlay is kept and no second hide is scheduled.
			if ( IsLoading() ) return;

			overlayLayout.removeAllViews();
			View view = LayoutInflater.from( context ).inflate( R.layout.xkloading, null );
			view.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
			overlayLayout.addView( view );
			overlayLayout.setTag( "Loading" );
			overlayLayout.setVisibility( View.VISIBLE );

			final ImageView logoView = (ImageView)view.findViewById(R.id.iv_loading_logo);
			// Started in a post so it runs on the UI thread after the view is attached; the cast
			// assumes the logo's background is an AnimationDrawable.
			logoView.post(new Runnable() {
				@Override
				public void run() {
					loadingAnimation = (AnimationDrawable) logoView.getBackground();
					loadingAnimation.setOneShot(false);
					loadingAnimation.start();
				}
			});


			if ( hideAfter > 0 ) new Handler().postDelayed( new Runnable()
			{
				@Override
				public void run() { ShowLoading( false ); }
			}, hideAfter);
		}
		else
		{
			// Hiding stops the animation first, then empties and hides the overlay and clears the
			// tag that IsLoading reads.
			if ( loadingAnimation != null )
			{
				loadingAnimation.stop();
				loadingAnimation = null;
			}

			overlayLayout.removeAllViews();
			overlayLayout.setTag( "" );
			overlayLayout.setVisibility( View.GONE );
		}
	}

	public static boolean IsLoading()
	{
		if ( ( overlayLayout == null ) ) return false;
		// The tag is the only loading state: "Loading" while shown, empty otherwise.
		return ( "Loading".equalsIgnoreCase( (String)overlayLayout.getTag() ) );
	}

	/**
	 * Each of these methods builds a panel from the stored context and stacks it, subject to the
	 * animation check in addLayoutWithParams.
	 */
	public static void BlockAccessibility(String type)
	{
		addLayout(new View_Block_Accessibility(context, type));
	}

	public static void BlockAdmin()
	{
		addLayout(new View_BlockAdmin(context));
	}

	public static void showRequestSettingsAccessibility()
	{
		addLayout(new ViewRequestSettingsAccessibility(context));
	}

	public static void showRequestSettingsUsageStatsManager()
	{
		addLayout(new ViewRequestSettingsUsageStatsManager(context));
	}
}
