/*
 * Shows the saved tab states as a horizontally paged strip, three pages wide, and returns the
 * user's choice to the calling activity through setResult. Layout_TabList builds the pages and
 * reports back by posting codes to tabHandler, and so does the popup's Layout_Tablist_Menu: 530
 * picks a tab, 531 asks for a new tab and 532 closes all tabs. The result reuses the launching
 * intent, with SelectTabNumber set to a tab index or to -1 for a new tab. An ExitSignal broadcast
 * finishes the activity through exitReceiver, which is registered in onCreate and released in
 * onDestroy; onBackPressed sends that broadcast itself when no tabs remain.
 */
package com.zenrarex.xkbrowser.ui.tablist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenrarex.xk.commonlib.legacy.XKActivity;
import com.zenrarex.xkguard.R;
import com.zenrarex.xk.commonlib.xkVerCheck;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkMan;

public class Activity_ListTab extends XKActivity implements View.OnClickListener
{
	// 탭 목록 팝업.
	private PopupWindow tabMenuPopup = null;
	
	// 탭 목록 팝업메뉴 어댑터.
	private Layout_Tablist_Menu tabMenuAdapter = null;

	// 탭 목록 리스트뷰.
	private ListView tabMenuListView = null;
	
	// 탭 추가 버튼.
	private ImageButton addTabButton = null;
	
	// 메뉴 버튼.
	private ImageButton menuButton = null;
	
	// 탭 매니저 리스트 페이저.
	private ViewPager tabPager = null;
	
	// 탭 매니저 리스트 어댑터.
	private Layout_TabList tabListAdapter = null;
	
	// 빈 화면.
	private LinearLayout blankView = null;
	
	// 빈 화면 텍스트 표시.
	private LinearLayout blankViewText = null;
	
	/**
	 * Smallest scale of a side page; the transformer maps scales 0.85 to 1.0 linearly onto alphas
	 * 0.5 to 1.0.
	 */
	private static float minPageScale = 0.85f;
	
	private static float minPageAlpha = 0.5f;
	
	/**
	 * Added to every page's X scale. onCreate sets it to 1.0 in portrait, which stretches pages
	 * sideways (scale 0.85 becomes 1.85), and to 0.0 in landscape. It is static, so all instances
	 * share it.
	 */
	private static float portraitScaleOffset = 0.0f;
	
	// 종료 신호 리시버.
	private BroadcastReceiver exitReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// This activity also receives the ExitSignal it sends from onBackPressed, so that
			// broadcast closes it too.
			if(intent.getAction().equalsIgnoreCase("ExitSignal"))
			{
				finish();
			}
		}
	};
	
	// 탭 목록 핸들러.
	private Handler tabHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The result reuses the launching intent, so its extras, such as CurPos, travel back
			// alongside SelectTabNumber.
			Intent returnIntent = getIntent();
			
			switch(msg.what)
			{
				// 탭 교체.
				case 530:
					
					// msg.obj is the tab index the adapter posted (pager position minus the
					// leading spacer), parsed back from its string form.
					returnIntent.putExtra("SelectTabNumber", Integer.parseInt(msg.obj.toString()));
					setResult(RESULT_OK, returnIntent);
					finish();
					overridePendingTransition(0, 0);
					break;
					
				// 탭 추가.
				case 531:
					
					// -1 tells the caller to open a new tab rather than select an existing one.
					returnIntent.putExtra("SelectTabNumber", -1);
					setResult(RESULT_OK, returnIntent);
					finish();
					overridePendingTransition(0, 0);
					break;
					
				// 모든 탭 닫기.
				case 532:
					
					// 팝업 닫기.
					if(tabMenuPopup != null)
					{
						if(tabMenuPopup.isShowing())
						{
							tabMenuPopup.dismiss();
							
							// Honeycomb 이상에서는 메뉴 버튼의 눌린 상태를 해제합니다.
							if(xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB))
								menuButton.setActivated(false);
						}
					}
					
					// 목록에 아무것도 없을 때 메뉴 버튼 비활성화.
					menuButton.setEnabled(false);
					
					// 빈 화면 표시.
					blankView.setVisibility(View.VISIBLE);
					// Empties the list and the image cache and rebuilds the pager, so only the two
					// spacer pages remain. The DeleteAll broadcast then goes out to any other
					// receivers.
					tabListAdapter.removeAllViews();
					
					Intent removeAllIntent = new Intent("DeleteAll");
					sendBroadcast(removeAllIntent);
					break;
			}
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.sb_activity_tablist);
	    
	    // 선택한 탭 위치 가져오기.
	    Bundle extraData = getIntent().getExtras();
	    // CurPos is read unchecked; the extras bundle must be present or this line throws.
	    int selectTabNumber = extraData.getInt("CurPos");
	    
	    // 페이저 생성.
	    tabPager = (ViewPager)findViewById(R.id.pager);
	    // The adapter gets the handler so that page taps and closes come back as messages 530 and
	    // 532.
	    tabListAdapter = new Layout_TabList(getApplicationContext(), tabPager, xkDBMan.SelectAllState(), tabHandler);
	    tabPager.setAdapter(tabListAdapter);
	    // Pager item p is the leftmost of the three visible pages, so the tab at index p sits in
	    // the middle. Setting the item to CurPos therefore centres the current tab.
	    tabPager.setCurrentItem(selectTabNumber);
	    // true reverses the drawing order, so pages further left are drawn over the pages to their
	    // right.
	    tabPager.setPageTransformer(true, new TabListAnimationTransformer());
	    
	    // 추가, 메뉴 버튼 리스너 등록.
	    addTabButton = (ImageButton)findViewById(R.id.btn_AddTab);
	    menuButton = (ImageButton)findViewById(R.id.btn_Menu);
	    addTabButton.setOnClickListener(this);
	    menuButton.setOnClickListener(this);
	    
	    blankView = (LinearLayout)findViewById(R.id.ll_BlankView);
	    blankViewText = (LinearLayout)findViewById(R.id.ll_BlankViewText);
	    
	    updateBlankTextWeight();
	    
	    if(xkMan.IsPortrait() == true)
	    	portraitScaleOffset = 1.0f;
	    else
	    	portraitScaleOffset = 0.0f;
	    
	    // 종료 신호 리시버 등록.
	    IntentFilter exitFilter = new IntentFilter("ExitSignal");
	    registerReceiver(exitReceiver, exitFilter);
	}
	
	@Override
	public void onBackPressed()
	{
		// 팝업 닫기.
		if(tabMenuPopup != null)
		{
			if(tabMenuPopup.isShowing())
			{
				tabMenuPopup.dismiss();
				
				// Honeycomb 이상에서는 메뉴 버튼의 눌린 상태를 해제합니다.
				if(xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB))
					menuButton.setActivated(false);
				
				return;
			}
		}
		
		// 남은 탭이 없으면 종료 신호를 보냅니다.
		if(tabListAdapter.getCount() <= 2)
		{
			sendBroadcast(new Intent("ExitSignal"));
		}
		// 삭제한 내용이 있으면 삭제정보로 이동하고 종료합니다.
		else
		{
			// A position is returned only when a tab was closed; otherwise the default back
			// handling below finishes without a result.
			if(getIntent() != null && tabListAdapter.IsDelete() == true)
			{
				Intent returnIntent = getIntent();
				
				// 맨 마지막 위치에서 삭제를 할 경우에는 그전 위치로 조정해줍니다.
				int returnPosition = tabPager.getCurrentItem();
				// Clamps to the last tab index n-1 when n tabs remain (count n+2). For example,
				// with 3 tabs left and current item 3, the result is 2.
				if(returnPosition >= tabListAdapter.getCount() - 2)
					returnPosition = tabListAdapter.getCount() - 3;
				
				returnIntent.putExtra("SelectTabNumber", returnPosition);
				setResult(RESULT_OK, returnIntent);

				finish();
				return;
			}
		}
		
	    super.onBackPressed();
	    // Passing 0, 0 removes the closing animation.
	    overridePendingTransition(0, 0);
	}
	
	
	// 블랭크 화면 텍스트 위치 결정.
	private void updateBlankTextWeight()
	{
		// Weight 0.4 in portrait and 0.65 in landscape set how much of the blank view's height the
		// text block takes.
		if(xkMan.IsPortrait() == true)
			blankViewText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.4f));
		else
			blankViewText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.65f));
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While the popup is open, any touch only closes it and is consumed, so the touch never
		// reaches the pager or the buttons underneath.
		if(tabMenuPopup != null)
		{
			if(tabMenuPopup.isShowing())
			{
				tabMenuPopup.dismiss();
				
				// Honeycomb 이상에서는 메뉴 버튼의 눌린 상태를 해제합니다.
				if(xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB))
					menuButton.setActivated(false);
				
				return true;
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	// 클릭 이벤트 통합.
	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();
		
		// 탭 추가.
		if(viewId == R.id.btn_AddTab)
		{
			// Moves the pager toward the end before message 531 finishes the activity with -1.
			tabPager.setCurrentItem(tabListAdapter.getCount());
			tabHandler.sendEmptyMessage(531);
		}
		// 메뉴 버튼 클릭.
		else if(viewId == R.id.btn_Menu)
		{
			// 탭 목록이 비어 있으면 메뉴 비활성화.
			if(tabListAdapter.getCount() <= 2)
			{
				view.setEnabled(false);
			}
			else
			{
				view.setEnabled(true);
				
				// 탭 관리 메뉴 생성.
				createTabMenu();
			}
			
			// 팝업창이 생성이 되어있고 보이지 않으면 팝업창 보여주기.
			if(tabMenuPopup != null)
			{
				if(tabMenuPopup.isShowing() == false)
				{
					// Drops the popup 20 px below the menu button.
					tabMenuPopup.showAsDropDown(view, 0, 20);

					// Honeycomb 이상에서는 메뉴 버튼을 눌린 상태로 표시합니다.
					if(xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB))
						view.setActivated(true);
				}
			}
		}
	}
	
	// 탭 관리 메뉴 생성.
	private void createTabMenu()
	{
		// 팝업창 컨탠츠 생성.
		View contentView = LayoutInflater.from(this).inflate(R.layout.sb_layout_menu, null);
		tabMenuPopup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// -1 selects the platform's default popup animation.
		tabMenuPopup.setAnimationStyle(-1);
		String[] menuStrings = getResources().getStringArray(R.array.SB_TabList_Menu);
		
		// 메뉴 활성화 정보 설정.
		boolean[] menuEnabled = new boolean[menuStrings.length];
		// Only the first entry is enabled; the other entries stay false from array initialisation.
		menuEnabled[0] = true;
		
		// 탭 목록 팝업창 어댑터 생성.
		tabMenuAdapter = new Layout_Tablist_Menu(this, menuStrings, menuEnabled, tabHandler);
		tabMenuListView = (ListView)contentView.findViewById(R.id.lv_Popup);
		tabMenuListView.setAdapter(tabMenuAdapter);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Dismissing on pause keeps the popup from outliving the visible activity and clears the
		// button's activated state.
		if(tabMenuPopup != null)
		{
			if(tabMenuPopup.isShowing())
			{
				tabMenuPopup.dismiss();

				// Honeycomb 이상에서는 메뉴 버튼의 눌린 상태를 해제합니다.
				if(xkVerCheck.IsOS_EqualHigh(Build.VERSION_CODES.HONEYCOMB))
					menuButton.setActivated(false);
			}
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate.
		unregisterReceiver(exitReceiver);

		super.onDestroy();
	}
	
	// 애니메이션용 트랜스포머 객체.
	private class TabListAnimationTransformer implements ViewPager.PageTransformer 
	{
		@Override
		public void transformPage(View view, float position) 
		{
			int pageHeight = view.getHeight();
			float transScale = 0.0f;
			float transPosition = 0.0f;
			ImageButton closeButton = (ImageButton)view.findViewById(R.id.btn_close);
			
			// 현재 페이지에 위치.
			if(position >= 0.5f)
			{
				transScale = minPageScale;
				// Scale falls from 1 at position 0.5 to the 0.85 floor by position 0.65; for
				// example, position 0.6 gives 0.9.
				transScale = Math.max(transScale, 1 - Math.abs(position - 0.5f));
				// The shift to the right grows as the page shrinks: with a height of 1000 and
				// scale 0.85 it is 1000*0.15*2 = 300 px.
				transPosition = pageHeight * (1 - transScale) * 2;

				view.setTranslationX(transPosition);
				view.setScaleX(transScale + portraitScaleOffset);
				view.setScaleY(transScale);
				// Alpha maps scale 0.85..1.0 onto 0.5..1.0; scale 0.9 gives 0.5 + (1/3)*0.5 ≈
				// 0.67.
				view.setAlpha(minPageAlpha + (transScale - minPageScale) / (1 - minPageScale) * (1 - minPageAlpha));
				
				if(closeButton != null)
				{
					if(xkMan.IsPortrait() == true)
					{
						closeButton.setScaleX(0.9f);
						closeButton.setScaleY(1.0f + portraitScaleOffset);
					}
					else
						closeButton.setScaleY(1.0f);
				}
			}
			// 옆 페이지에 위치.
			else if(position <= 0.0f)
			{
				// 페이지 설정.
				transScale = minPageScale;
				transPosition = -(pageHeight * (1 - transScale)) * 2;
				view.setTranslationX(transPosition);
				view.setScaleX(minPageScale + portraitScaleOffset);
				view.setScaleY(minPageScale);
				// This expression reduces to minPageAlpha, which is 0.5.
				view.setAlpha(minPageAlpha + (minPageScale - minPageScale) / (1 - minPageScale) * (1 - minPageAlpha));
				if(closeButton != null)
				{
					if(xkMan.IsPortrait() == true)
					{
						closeButton.setScaleX(0.9f);
						closeButton.setScaleY(1.0f + portraitScaleOffset);
					}
					else
					{
						closeButton.setScaleX(1.0f);
						closeButton.setScaleY(1.0f);
					}
				}
			}
			// 이전 페이지에 위치.
			else
			{
				// Between 0 and 0.5 the scale grows with position and caps at 1. Position 0.1
				// gives 0.95 and a shift of -100 px for a height of 1000, while position 0.34
				// gives full size.
				transScale = Math.min(minPageScale + Math.abs(position), 1.0f);
				transPosition = -(pageHeight * (1 - transScale)) * 2;

				view.setTranslationX(transPosition);
				view.setScaleX(transScale + portraitScaleOffset);
				view.setScaleY(transScale);
				view.setAlpha(minPageAlpha + (transScale - minPageScale) / (1 - minPageScale) * (1 - minPageAlpha));
				
				if(closeButton != null)
				{
					if (xkMan.IsPortrait() == true)
					{
						// In portrait the close button gets 0.05 extra X scale while the page is
						// still shrunk.
						closeButton.setScaleX((transScale < 1.0f) ? (transScale + 0.05f) : transScale);
						closeButton.setScaleY(0.9f + portraitScaleOffset);
					}
					else
						closeButton.setScaleY(1.0f);
				}
			}
		}
	}
}
