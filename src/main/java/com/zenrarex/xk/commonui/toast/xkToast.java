package com.zenrarex.xk.commonui.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.xkguard.R;

/**
 * Toast that shows one message in a custom layout, centered vertically.
 */
public class xkToast extends Toast {
    private Context context = null;

    public xkToast(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Inflates a new view on every call, so reusing one instance replaces its view; duration is
     * always short.
     */
    public void ShowToast(String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_custom_toast, null);
        TextView tvMessage = (TextView) layout.findViewById(R.id.tv_Toast_Message);
        tvMessage.setText(message);
        setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        setDuration(Toast.LENGTH_SHORT);
        setView(layout);
        show();
    }

}
