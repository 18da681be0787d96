/*
 * Full-screen overlay panel for the device-manager block, with an OK button and a permission
 * button. OK and a released Back key clear the admin block-window flag and close the overlay
 * through xkViewManager.Finish(false), leaving the user where they are. The permission button does
 * the same and then opens RequestSystemPermissionActivity with the extra Type set to
 * BlockInvalidation.
 */
package com.zenrarex.xkguard.ui.block;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.RequestSystemPermissionActivity;
import com.zenrarex.xkguard.ui.xkViewManager;
import com.zenrarex.xkguard.xkInfo;

public class View_BlockAdmin extends LinearLayout implements View.OnClickListener {

    private Context context = null;

    public View_BlockAdmin(Context mContext) {
        super(mContext);
        context = mContext;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(layoutInflater.inflate(R.layout.view_block_devicemanager, this, false));
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // findViewById on this works because the inflated layout was already added as a child on
        // the line above.
        findViewById(R.id.btn_OK).setOnClickListener(this);
        findViewById(R.id.btn_Permission).setOnClickListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only the key-up of Back closes the overlay, so one press closes it once instead of on
        // both down and up. The event is still passed to the superclass afterwards. This view gets
        // the event only while it has focus, which xkViewManager requests when it adds the panel.
        if ( ( event.getKeyCode() == KeyEvent.KEYCODE_BACK) && ( event.getAction() == KeyEvent.ACTION_UP ) )
        {
            xkInfo.SetAdminBlockWindow(false);
            xkViewManager.Finish(false);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View view) {
        int resID = view.getId();
        if ( resID == R.id.btn_OK )
        {
            xkInfo.SetAdminBlockWindow(false);
            xkViewManager.Finish(false);
        }
        else if ( resID == R.id.btn_Permission )
        {
            // The overlay is closed before the activity starts so the activity is not drawn
            // beneath the overlay window.
            xkInfo.SetAdminBlockWindow(false);
            xkViewManager.Finish(false);
            Intent intent = new Intent(context, RequestSystemPermissionActivity.class);
            // CLEAR_TOP reuses an existing RequestSystemPermissionActivity in the task by
            // finishing the activities above it, rather than stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra( "Type", "BlockInvalidation" );
            context.startActivity(intent);
        }
    }
}
