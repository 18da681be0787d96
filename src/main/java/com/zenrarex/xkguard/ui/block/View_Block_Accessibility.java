/*
 * Full-screen overlay panel shown when accessibility is being or has been disabled; the type
 * string passed in picks its message and which button row is made visible. OK, Close and a
 * released Back key clear the admin block-window flag and close the overlay through
 * xkViewManager.Finish(false). The permission button does the same and then opens
 * RequestSystemPermissionActivity with Type set to BlockInvalidation.
 */
package com.zenrarex.xkguard.ui.block;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.RequestSystemPermissionActivity;
import com.zenrarex.xkguard.ui.xkViewManager;
import com.zenrarex.xkguard.xkInfo;

public class View_Block_Accessibility extends LinearLayout implements View.OnClickListener {

    private Context context = null;
    private TextView contentsView = null;
    /**
     * Set once in the constructor; only read there to choose the message and buttons.
     */
    private String type = "";

    /**
     * For "TryDisableAccessibility", the text is the try message, a blank line and the deletion
     * instructions, and only btn_Close is wired. For "DisableAccessibility", the text is the
     * accessibility message, and OK and Permission are wired. For any other type, the text stays
     * empty, no button row is made visible here and no listener is set, so only Back closes the
     * panel.
     */
    public View_Block_Accessibility(Context mContext, String mType) {
        super(mContext);
        context = mContext;
        type = mType;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.view_block_accessibility, this, false);
        addView(view);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contentsView = (TextView) view.findViewById(R.id.tv_Contents);

        String text = "";

        if ( "TryDisableAccessibility".equals( type ) ) // 비활성화 시도
        {
            text = context.getString(R.string.Invalidation_Try_Message);
            text += "\n\n";
            text += context.getString(R.string.Invalidation_Howto_Delete);
            findViewById(R.id.ll_Btn_Disabled_Try).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_Close).setOnClickListener(this);
        }
        else if ( "DisableAccessibility".equals( type ) )  // 환경설정 메시지
        {
            text = context.getString(R.string.Invalidation_Accessibility);
            findViewById(R.id.ll_Btn_Disabled).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_OK).setOnClickListener(this);
            findViewById(R.id.btn_Permission).setOnClickListener(this);
        }

        // Runs for every type, so an unknown type clears the text to empty instead of keeping the
        // layout's own text.
        contentsView.setText(text);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Closes the overlay on key-up only; the event still goes on to the superclass.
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
        // OK and Close behave the same: close without going home and without opening any screen.
        if (resID == R.id.btn_OK || resID == R.id.btn_Close) {
            xkInfo.SetAdminBlockWindow(false);
            xkViewManager.Finish(false);
        } else if (resID == R.id.btn_Permission) {
            xkInfo.SetAdminBlockWindow(false);
            xkViewManager.Finish(false);
            Intent intent = new Intent(context, RequestSystemPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Type", "BlockInvalidation");
            context.startActivity(intent);
        }
    }
}
