/*
 * Non-cancelable progress dialog styled with xkGuardDialog that shows a looping frame-animated
 * logo. The animation is set up and started each time the dialog window gains focus, and stopped
 * on dismiss. show and dismiss skip the superclass call when the dialog is already in the
 * requested state, and all touches are swallowed.
 */
package com.zenrarex.xkguard.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenrarex.xkguard.R;

public class xkProgress extends ProgressDialog {

	private AnimationDrawable frameAnimation = null;
	private ImageView logoView = null;

	public xkProgress(Context context) {
		super(context, R.style.xkGuardDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_progress);
		// Back cannot close the dialog; only dismiss does.
		setCancelable(false);

		logoView = (ImageView) findViewById(R.id.iv_loading_logo);
	}

	@Override
	public void show() {
		// Calling show while already showing is a no-op.
		if (isShowing()) return;

		super.show();
	}

	@Override
	public void dismiss() {

		// The frame animation is stopped before the isShowing check, so it is stopped even if the
		// dialog was already hidden.
		if (frameAnimation != null) {
			frameAnimation.stop();
			frameAnimation = null;
		}

		if (!isShowing()) return;

		super.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Consume every touch event while the progress dialog is shown.
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
		{
			// Each focus gain sets the background again and starts that new drawable. The start is
			// posted to logoView so it runs on the UI thread after the background has been
			// applied. The cast assumes R.anim.anim_progress yields an AnimationDrawable.
			logoView.setBackgroundResource(R.anim.anim_progress);
			logoView.post(new Runnable() {
				@Override
				public void run() {
					frameAnimation = (AnimationDrawable) logoView.getBackground();
					frameAnimation.setOneShot(false);
					frameAnimation.start();
				}
			});
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
