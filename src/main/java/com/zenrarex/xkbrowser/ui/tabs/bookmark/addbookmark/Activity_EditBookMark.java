/*
 * Lets the user enter a bookmark title and address, then on confirm either inserts a new bookmark
 * or updates a stored one through xkDBMan, and returns the launching intent as the result.
 * onCreate reads the title, URL and item position from the intent extras and pre-fills the fields.
 * onClick checks that both trimmed fields are non-empty and branches on the Navigation extra. An
 * ExitSignal receiver, registered in onCreate and unregistered in onDestroy, lets a broadcast
 * close the screen.
 */
package com.zenrarex.xkbrowser.ui.tabs.bookmark.addbookmark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenrarex.xk.commonlib.legacy.XKActivity;
import com.zenrarex.xkbrowser.xkSafeFileMan;
import com.zenrarex.xkbrowser.xkStruct;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.xkDBMan;

public class Activity_EditBookMark extends XKActivity implements View.OnClickListener{

	// UI variable
	private EditText titleEdit = null;
	private EditText urlEdit = null;
	private LinearLayout cancelButton = null;
	private LinearLayout okButton = null;
	private LinearLayout backButton = null;

	/**
	 * Holds the values passed in by the intent; in edit mode it is replaced by the record read
	 * back from the database.
	 */
	private xkStruct.BookMarkData bookmarkData = new xkStruct.BookMarkData();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sb_activity_bookmark_add);
		
    	// Intent
    	Intent intent = getIntent();
		bookmarkData.title = intent.getStringExtra("WebTitle");
		bookmarkData.url = intent.getStringExtra("URL");
		// -1 when no position was passed; in edit mode the value is returned unchanged as
		// ItemPosition.
		bookmarkData.position = intent.getIntExtra("ItemPosition", -1);

		// UI Variable init
		urlEdit = (EditText)findViewById(R.id.edt_Address);
		titleEdit = (EditText)findViewById(R.id.edt_Name);
		cancelButton = (LinearLayout)findViewById(R.id.ll_Cancel);
		okButton = (LinearLayout)findViewById(R.id.ll_Ok);
		backButton = (LinearLayout)findViewById(R.id.ll_Back);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
		// Only a non-empty extra fills a field, so a null or empty extra leaves the layout's own
		// text in place.
		if (bookmarkData.title != null && !bookmarkData.title.equals("")) {
			titleEdit.setText(bookmarkData.title);
		}

		if (bookmarkData.url != null && !bookmarkData.url.equals("")) {
			urlEdit.setText(bookmarkData.url);
		}
		
		IntentFilter filter = new IntentFilter("ExitSignal");
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so the two calls must stay balanced.
		registerReceiver(exitReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		// Back and Cancel finish without setResult, so the caller receives RESULT_CANCELED.
		switch (v.getId()) {
		case R.id.ll_Back:
		case R.id.ll_Cancel:
			finish();
			break;

		case R.id.ll_Ok:
		{
			String strTitle = titleEdit.getText().toString().trim();
			String strURL = urlEdit.getText().toString().trim();
			
			// The title is checked before the URL, so when both are blank only the title message
			// shows and focus goes to the title.
			if (strTitle.equals("")) {
				Toast.makeText(this, getString(R.string.SB_TitleBlankText), Toast.LENGTH_SHORT).show();
				titleEdit.requestFocus();
				return;
			}
			
			if (strURL.equals("")) {
				Toast.makeText(this, getString(R.string.SB_URLBlankText), Toast.LENGTH_SHORT).show();
				urlEdit.requestFocus();
				return;
			}		
			
	    	Intent intent = getIntent();
			// 1: add a bookmark, 2: edit an existing bookmark
			int navi = intent.getIntExtra("Navigation", 1);

			if (navi == 1) {
				// A false result shows the SB_hasURL message and keeps the screen open with the
				// user's input.
				if (!xkDBMan.InsertBookMark(strTitle, strURL)) {
					Toast.makeText(this, getString(R.string.SB_hasURL), Toast.LENGTH_SHORT).show();
					return;
				}

				// The comparison ignores case and is false when the URL extra is null. When the
				// user kept the original address, the untrimmed value from the intent is passed
				// on.
				if (strURL.equalsIgnoreCase(intent.getStringExtra("URL"))) {
					xkSafeFileMan.SetBookMarkItem(bookmarkData.url);
				}

				// The launching intent itself is used as the result, so all of its original extras
				// travel back with it.
				intent.putExtra("Navigation", 1);
			} else if (navi == 2){
				// Saved here because bookmarkData is replaced on the next statement.
				int intTempPosition = bookmarkData.position;
				// Looked up by the address the screen was opened with. Afterwards title is the
				// stored title, url is the stored address, and name is the key for both
				// updates.
				bookmarkData = xkDBMan.SelectBookMark(bookmarkData.url);
				
				// Title and URL are updated separately, so a failed URL update leaves an already
				// stored title change in place and keeps the screen open.
				if (!bookmarkData.title.equals(strTitle))
					xkDBMan.UpdateBookMarkTitle(bookmarkData.name, strTitle);

				if (!bookmarkData.url.equals(strURL)) {
					if (!xkDBMan.UpdateBookMarkURL(bookmarkData.name, strURL)) {
						Toast.makeText(this, getString(R.string.SB_hasURL), Toast.LENGTH_SHORT).show();
						return;
					}
				}
						
				intent.putExtra("Navigation", 2);
				intent.putExtra("ItemPosition", intTempPosition);
				// The stored record's name is returned so the caller can locate the edited row.
				intent.putExtra("CurPos", bookmarkData.name);				
			}
	
			setResult(RESULT_OK, intent);
			finish();
		}
		break;
	}

}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The filter already limits delivery to ExitSignal; this check repeats it
			// case-insensitively.
			if (action.equalsIgnoreCase("ExitSignal")) {
				finish();
			}
        }
    };

}
