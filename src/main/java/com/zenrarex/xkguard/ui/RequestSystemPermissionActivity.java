/*
 * Walks the user through three system-level grants: device administrator, the accessibility
 * service and usage-stats access, each shown as a card whose button opens the matching system
 * screen. rebuildItems decides from the API level which cards exist, stores each card view in its
 * own field and counts them in itemCount for the height split in handleMessage. Each onResume
 * re-reads the three states, updates the buttons and shows the start layout only when every
 * required grant is present. An intent whose method extra is "finish", or a tap on the start
 * button, hands control to Activity_Intro and closes this screen.
 */
package com.zenrarex.xkguard.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrarex.xk.commonlib.handler.OnHandlerMessage;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xk.commonlib.monitor.TopPackageMonitorManager;
import com.zenrarex.xk.commonlib.service.xkAccessibilityService;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xk.devicemanager.AdminReceiver;
import com.zenrarex.xk.devicemanager.xkDeviceManager;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkInfo;

public class RequestSystemPermissionActivity extends Activity implements View.OnClickListener, OnHandlerMessage {

	LinearLayout contentsLayout;
	ScrollView scrollView;

	View deviceManagerView;
	View accessibilityView;
	View usageStatsView;

	LinearLayout startLayout;
	LinearLayout startButtonLayout;

	xkHandler handler = null;

	/**
	 * Obtained in onCreate before rebuildItems, because addItem and updateStartVisibility call
	 * IsAdmin() on it.
	 */
	private xkDeviceManager deviceManager = null;

	boolean isJellyBeanOrLater = false;
	/**
	 * True only on API 21 or later when TopPackageMonitorManager.hasUsageStatsManager reports
	 * true; it gates both the usage-stats card and its requirement in updateStartVisibility.
	 */
	boolean isLollipopOrLater = false;

	/**
	 * Number of cards built by the last rebuildItems, from 1 to 3; handleMessage derives card
	 * height from it.
	 */
	int itemCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if( Build.VERSION.SDK_INT == Build.VERSION_CODES.O ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		// get os version
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			isJellyBeanOrLater = true;
		}
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			isLollipopOrLater = TopPackageMonitorManager.hasUsageStatsManager(this);
		}

		// handle intent
		Intent intent = getIntent();
		if( intent != null ) {
			// Runs before setContentView; a "finish" intent calls finish() here, but the rest of
			// onCreate still executes because finish() does not leave this method.
			handleIntent( intent );
		}

		setContentView( R.layout.layout_requestsystempermission );

		deviceManager = xkDeviceManager.GetInstance( this, null );

		handler = new xkHandler( this );

		contentsLayout = (LinearLayout) findViewById( R.id.LinearLayoutContents );
		scrollView = (ScrollView) findViewById( R.id.ScrollView );

		// contentsLayout and startLayout must be found before rebuildItems, which adds cards to
		// the first and sets visibility on the second.
		startLayout = (LinearLayout) findViewById( R.id.ll_Start_Service );

		rebuildItems();

		final LinearLayout backgroundLayout = (LinearLayout) findViewById( R.id.LinearLayoutBackground );
		backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				backgroundLayout.getViewTreeObserver().removeOnGlobalLayoutListener( this );
				int height = backgroundLayout.getMeasuredHeight();

				Message msg = handler.obtainMessage();
				msg.what = 1000;
				Bundle bundle = new Bundle();
				bundle.putInt( "EXTRA_HEIGHT", height );
				msg.setData( bundle );

				handler.sendMessage( msg );
			}
		} );

		startButtonLayout = (LinearLayout) findViewById( R.id.ll_btn_Service_Start );
		startButtonLayout.setOnClickListener( this );
	}

	private void handleIntent( Intent intent ) {
		if( intent == null ) {
			return ;
		}

		String method = intent.getStringExtra( "method" );
		// Any other or absent method value leaves the screen running and the flags unchanged.
		if( (method != null) && ("finish" .equals(method)) ) {
			xkInfo.SetAdminBlockWindow( false );

			xkInfo.SetAdmin( true );

			Intent _intent = new Intent( this, Activity_Intro.class );
			_intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( _intent );

			finish();
		}
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );

		// handle intent
		if( intent != null ) {
			handleIntent( intent );
		}

		// The layout listener from onCreate removed itself after its first pass, so cards rebuilt
		// here keep the weighted params from addItem rather than a height from handleMessage.
		contentsLayout.removeAllViews();
		rebuildItems();
	}

	/**
	 * Rebuilds the cards from scratch: clears old views, resets itemCount and re-adds one card per
	 * required grant. The device-manager card is always present; accessibility needs API 16 or
	 * later, and usage stats also needs isLollipopOrLater, so the count is 1, 2 or 3.
	 */
	private void rebuildItems() {
		if( contentsLayout != null ) {
			contentsLayout.removeAllViews();
		}

		itemCount = 0;

		addDeviceManagerItem();
		if( isJellyBeanOrLater ) {
			addAccessibilityItem();

			if( isLollipopOrLater ) {
				addUsageStatsItem();
			}
		}

		updateStartVisibility();
	}

	private void addDeviceManagerItem() {
		String permissionName = getString( R.string.FuncCheck_DeviceManager );
		String permissionTitle = getString( R.string.FuncCheck_DeviceManager_Info_Title );
		String permissionDesc = getString( R.string.FuncCheck_DeviceManager_Info );
		Drawable icon = ContextCompat.getDrawable( this, R.drawable.ic_security );

		addItem( permissionName, permissionTitle, permissionDesc, icon, 100 );
	}

	private void addAccessibilityItem() {
		String permissionName = getString( R.string.FuncCheck_Accessibility );
		String permissionTitle = getString( R.string.FuncCheck_Accessibility_Info_Title );
		String permissionDesc = getString( R.string.FuncCheck_Accessibility_Info );
		Drawable icon = ContextCompat.getDrawable( this, R.drawable.ic_accessibility );

		addItem( permissionName, permissionTitle, permissionDesc, icon, true, 200 );
	}

	private void addUsageStatsItem() {
		String permissionName = getString( R.string.FuncCheck_UsageStatsManager );
		String permissionTitle = getString( R.string.FuncCheck_UsageStatsManager_Info_Title );
		String permissionDesc = getString( R.string.FuncCheck_UsageStatsManager_Info );
		Drawable icon = ContextCompat.getDrawable( this, R.drawable.ic_usagestats );

		addItem( permissionName, permissionTitle, permissionDesc, icon, true, 300 );
	}

	private void addItem( String permissionName, String permissionTitle, String permissionDesc, Drawable icon, int requestCode ) {
		addItem( permissionName, permissionTitle, permissionDesc, icon, false, requestCode );
	}

	/**
	 * Builds one card with weighted params, an optional top divider, bold text from the opening
	 * bracket in the name, and a button tagged with its request code. Codes 100, 200 and 300 store
	 * the card in its field and set the button from the current grant; itemCount grows for every
	 * card added, matched or not.
	 */
	private void addItem( String permissionName, String permissionTitle, String permissionDesc, Drawable icon, boolean hasTopLine, int requestCode ) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				0,
				1.0f
		);

		LayoutInflater inflater = LayoutInflater.from( this );
		View v = inflater.inflate( R.layout.layout_requestpermission_unit, null );

		LinearLayout topLine = (LinearLayout) v.findViewById( R.id.LinearLayoutTopLine );
		if( hasTopLine ) {
			topLine.setVisibility(View.VISIBLE);
		} else {
			topLine.setVisibility(View.GONE);
		}

		ImageView iconView = (ImageView) v.findViewById( R.id.ImageViewPermissionIcon );
		iconView.setImageDrawable( icon );
		iconView.setColorFilter( Color.BLACK );

		final TextView nameView = (TextView) v.findViewById( R.id.TextViewPermissionName );
		final int startIndex = permissionName.indexOf( "[" );
		final int endIndex = permissionName.indexOf( "]" );
		SpannableStringBuilder builder = null;
		if( (startIndex >= 0) && (endIndex >= 0) ) {
			builder = new SpannableStringBuilder();
			builder.append( permissionName );
			builder.setSpan( new StyleSpan( Typeface.BOLD ), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		}
		if( builder != null ) {
			nameView.setText( builder );
		} else {
			nameView.setText( permissionName );
		}

		Button btn = (Button) v.findViewById( R.id.ButtonPermissionRequest );
		btn.setTag( requestCode );
		btn.setOnClickListener( this );

		TextView titleView = (TextView) v.findViewById( R.id.TextViewPermissionTitle );
		titleView.setText( permissionTitle );

		TextView descView = (TextView) v.findViewById( R.id.TextViewPermissionDesc );
		descView.setText( permissionDesc );

		// set button state
		switch( requestCode ) {
		case 100:
			deviceManagerView = v;
			updateDeviceManagerButton( deviceManager.IsAdmin() );
			break;

		case 200:
			accessibilityView = v;
			updateAccessibilityButton( xkAccessibilityService.IsAccessibilityEnabled() );
			break;

		case 300:
			usageStatsView = v;
			updateUsageStatsButton( TopPackageMonitorManager.canGetUsageStats(this) );
			break;
		}

		contentsLayout.addView( v, layoutParams );

		++itemCount;
	}

	/**
	 * A granted state disables the button and shows the success label; otherwise it stays
	 * clickable with the needs-registration label. deviceManagerView is built by rebuildItems
	 * before this runs.
	 */
	private void updateDeviceManagerButton( boolean granted ) {
		Button btn = (Button) deviceManagerView.findViewById( R.id.ButtonPermissionRequest );
		if( btn == null ) {
			return ;
		}

		if( granted ) {
			btn.setEnabled( false );
			btn.setText( R.string.FuncCheck_Regist_Success );
		} else {
			btn.setEnabled( true );
			btn.setText( R.string.FuncCheck_Regist_Need );
		}
	}

	/**
	 * Returns early when the accessibility card was not built, which happens below API 16, so
	 * onResume can call it unconditionally.
	 */
	private void updateAccessibilityButton( boolean granted ) {
		if( accessibilityView == null ) {
			return ;
		}

		Button btn = (Button) accessibilityView.findViewById( R.id.ButtonPermissionRequest );
		if( btn == null ) {
			return ;
		}

		if( granted ) {
			btn.setEnabled( false );
			btn.setText( R.string.FuncCheck_Regist_Success );
		} else {
			btn.setEnabled( true );
			btn.setText( R.string.FuncCheck_Regist_Need );
		}
	}

	private void updateUsageStatsButton( boolean granted ) {
		// usageStatsView stays null unless isLollipopOrLater held when the cards were built.
		if( usageStatsView == null ) {
			return ;
		}

		Button btn = (Button) usageStatsView.findViewById( R.id.ButtonPermissionRequest );
		if( btn == null ) {
			return ;
		}

		if( granted ) {
			btn.setEnabled( false );
			btn.setText( R.string.FuncCheck_Regist_Success );
		} else {
			btn.setEnabled( true );
			btn.setText( R.string.FuncCheck_Regist_Need );
		}
	}

	/**
	 * Hides the start layout at the first missing grant, checking device admin, then
	 * accessibility, then usage stats, and only the grants whose cards rebuildItems builds.
	 * Returns true when the start layout is shown.
	 */
	private boolean updateStartVisibility() {
		if( deviceManager.IsAdmin() == false ) {
			startLayout.setVisibility( View.GONE );
			return false;
		}
		if( isJellyBeanOrLater ) {
			if( xkAccessibilityService.IsAccessibilityEnabled() == false ) {
				startLayout.setVisibility( View.GONE );
				return false;
			}
			if( isLollipopOrLater ) {
				if( TopPackageMonitorManager.canGetUsageStats(this) == false ) {
					startLayout.setVisibility( View.GONE );
					return false;
				}
			}
		}

		startLayout.setVisibility( View.VISIBLE );

		return true;
	}

	@Override
	public void onClick( View v ) {
		if( v.getId() != R.id.ll_btn_Service_Start ) {
			// Card buttons carry their request code as a boxed Integer tag; the start layout has
			// no tag and is routed by the id check above.
			int requestCode = (int) v.getTag();
			switch( requestCode ) {
			case 100:
				// Opens the system device-admin prompt for AdminReceiver with the explanation
				// text; the new state is picked up in onResume.
				Intent intent = new Intent( DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN );
				intent.putExtra( DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminReceiver.class) );
				intent.putExtra( DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.DeviceAdmin_Add_Extra) );
				intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivityForResult( intent, 10000 );
				break;

			case 200:
				// Reuses the intent variable declared in case 100; the whole switch block is one
				// scope, so that declaration is visible here.
				intent = new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS );
				intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
				startActivity( intent );
				xkUtil.ShowAccessToast( getString(R.string.Accessibility_Message) );
				break;

			case 300:
				// ACTION_USAGE_ACCESS_SETTINGS needs API 21; this card only exists when
				// isLollipopOrLater held.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
					intent = new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS );
					intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
					startActivity( intent );
				}
				break;
			}
		} else {
			xkInfo.SetAdmin( true );

			Intent intent = new Intent( this, Activity_Intro.class );
			// CLEAR_TOP drops any activities above an existing intro instance in the task, so the
			// intro screen ends up on top.
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( intent );
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Grants can change while the user is in the system screens opened by onClick, so every
		// resume re-reads them and re-evaluates the start layout.
		updateDeviceManagerButton( deviceManager.IsAdmin() );
		updateAccessibilityButton( xkAccessibilityService.IsAccessibilityEnabled() );
		updateUsageStatsButton( TopPackageMonitorManager.canGetUsageStats(this) );
		updateStartVisibility();
	}

	@Override
	public void handleMessage( Message msg ) {
		switch( msg.what ) {
		case 1000: {
			int height = msg.getData().getInt( "EXTRA_HEIGHT" );

			int newHeight = 0;
			// Three cards get a third of the height and two get a half: with a height of 1600,
			// three cards are 533 each and two are 800. Four cards and any other count use (height
			// / 16) * 5, which gives 500 for 1600 and 310 for 1000 because of integer division.
			switch( itemCount ) {
			case 4:
				newHeight = (height / 16) * 5;
				break;

			case 3:
				newHeight = (height / 3);
				break;

			case 2:
				newHeight = (height / 2);
				break;

			case 1:
				newHeight = (height / 1);
				break;

			default:
				newHeight = (height / 16) * 5;
				break;
			}

			// Each assignment is skipped for a card that rebuildItems did not build.
			if( deviceManagerView != null ) {
				ViewGroup.LayoutParams params = deviceManagerView.getLayoutParams();
				params.height = newHeight;
				deviceManagerView.setLayoutParams( params );
			}
			if( accessibilityView != null ) {
				ViewGroup.LayoutParams params = accessibilityView.getLayoutParams();
				params.height = newHeight;
				accessibilityView.setLayoutParams( params );
			}
			if( usageStatsView != null ) {
				ViewGroup.LayoutParams params = usageStatsView.getLayoutParams();
				params.height = newHeight;
				usageStatsView.setLayoutParams( params );
			}
		}
		break;
		}
	}
}
