/*
 * Supplies the pages of the tab strip: one page per saved tab state plus an empty spacer at each
 * end, each page 0.34 of the pager wide, so the first and last tabs can still sit in the middle of
 * three visible pages. Each tab page shows the image stored under "Tab" plus that state's index.
 * Tapping the image posts 530 with the tab's list index, and the close button deletes that tab,
 * posting 532 once none remain. Deletions edit the list passed to the constructor in place and
 * rebuild the pager.
 */
package com.zenrarex.xkbrowser.ui.tablist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkMan;

import java.util.ArrayList;

public class Layout_TabList extends PagerAdapter 
{
	private Context context = null;
	private ViewPager tabPager = null;
	private Handler handler = null;
	private ArrayList<xkStruct.StateTabListData> tabStates = null;
	/**
	 * Set once any tab is closed; the activity reads it through IsDelete on back to decide whether
	 * to return a position.
	 */
	private boolean deleteFlag = false;
	
	public Layout_TabList(Context context, ViewPager tabPager, ArrayList<xkStruct.StateTabListData> tabStates, Handler handler)
	{
		super();
		
		this.context = context;
		this.tabPager = tabPager;
		this.tabStates = tabStates;
		this.handler = handler;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) 
	{
		// 맨좌측, 우측 스페이스 추가.
		if(position == 0 || position == tabStates.size() + 1)
		{
			ImageView space = new ImageView(context);
			container.addView(space);
			return space;
		}
		
		// 아이템 생성.
		View view = LayoutInflater.from(context).inflate(R.layout.sb_listiitem_tablist, null);
		PointerView pointerView = new PointerView(view);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setBackgroundColor(Color.TRANSPARENT);

		// 파일 불러와서 뿌려주기.
		xkMan.imageLoader.DisplayImage("Tab" + String.valueOf(tabStates.get(position - 1).index), pointerView.GetImage());

		// 스케일 설정.
		pointerView.GetImage().setScaleType(ImageView.ScaleType.FIT_XY);
		
		// 누를때 해당 탭으로 교체.
		pointerView.GetImage().setTag(position);
		pointerView.GetImage().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 맨좌측, 우측 스페이스 터치시 리턴.
				if(position == 0 || position == tabStates.size() + 1)
				{
					return;
				}
				
				// 탭교체.
				int curPosition = position - 1;
				
				// Setting item p-1 centres this tab before message 530 reports its index, p-1.
				tabPager.setCurrentItem(curPosition, true);
				Message msg = handler.obtainMessage();
				msg.what = 530;
				msg.obj = curPosition;
				handler.sendMessage(msg);
			}
		});
		
		// 닫기버튼 클릭.
		pointerView.GetClose().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// 맨좌측, 우측 스페이스 터치시 리턴.
				if(position == 0 || position == tabStates.size() + 1)
				{
					return;
				}
				
				// 삭제 했다는 플래그 설정.
				deleteFlag = true;
				
				// 아이템 삭제 하고 이동.
				int curPosition = position - 1;
				// Deletes the tab from the database and the list, rebuilds the pages, then keeps
				// the pager at item p-1.
				removeView(curPosition);
				tabPager.setCurrentItem(curPosition);
				
				// 탭 액션 싱크.
				Intent panelIntent = new Intent("ActionSync");
				// ActionSync carries the list index the closed tab had before removal.
				panelIntent.putExtra("ItemPosition", curPosition);
				context.sendBroadcast(panelIntent);
			}
		});
		
		pointerView.GetImage().setBackgroundResource(R.drawable.sb_bg_sitelist);
		container.addView(view);
		return view;
	}
	
	public boolean IsDelete()
	{
		return deleteFlag;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		container.removeView((View)object);
	}

	@Override
	public int getCount() 
	{
		// Two extra pages for the spacers.
		return tabStates.size() + 2;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		return view == object;
	}
	
	@Override
	public float getPageWidth(int position) 
	{
		return 0.34f;
	}
	
	public void removeView(int position)
    {
		// 실제 디비에서 삭제도 같이 처리.
		xkDBMan.DeleteState(tabStates.get(position).index);
		
		// 상태 삭제.
		tabStates.remove(position);
		
        // Detaching and reattaching the adapter, together with POSITION_NONE, forces every page to
        // be recreated, so each click listener captures its new position.
        tabPager.setAdapter(null);
        tabPager.setAdapter(this);
        notifyDataSetChanged();
        
        // 탭이 모두 지워 졌을 때 모든 탭 닫기 처리를 하라는 핸들러 메세지를 보내줍니다.
        if(tabStates.size() == 0)
        	handler.sendEmptyMessage(532);
    }
	
	public void removeAllViews()
	{
		// Unlike removeView, this deletes no database rows; it only empties the image cache and
		// the list.
		xkMan.imageLoader.clearCache();
		
		// 상태 삭제.
		tabStates.clear();
		
		tabPager.setAdapter(null);
		tabPager.setAdapter(this);
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object object)
	{
		// POSITION_NONE makes notifyDataSetChanged drop and rebuild every page.
		return POSITION_NONE;
	}
	
	/**
	 * Finds the image and close button on first use and keeps them for later calls.
	 */
	private class PointerView
	{
		private View view = null;
		private ImageView image = null;
		private ImageButton closeButton = null;
		
		public PointerView(View view)
		{
			this.view = view;
		}
		
		public ImageView GetImage()
		{
			if(image == null)
			{
				image = (ImageView)view.findViewById(R.id.iv_listItem);
			}
			
			return image;
		}
		
		public ImageButton GetClose()
		{
			if(closeButton == null)
			{
				closeButton = (ImageButton)view.findViewById(R.id.btn_close);
			}
			
			return closeButton;
		}
	}
}
