/*
 * Shows a full-screen overlay panel asking the user to open the system accessibility settings. Its
 * button closes the overlay without sending the user home, then opens the settings screen and
 * shows a toast with the accessibility message.
 */
package com.zenrarex.xkguard.ui.block;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.xkViewManager;
import com.zenrarex.xkguard.xkInfo;

public class ViewRequestSettingsAccessibility extends LinearLayout implements View.OnClickListener {

    public ViewRequestSettingsAccessibility(Context context) {
        super(context);

        // Inflated with attachToRoot false and then added by hand, so the layout's root becomes
        // this LinearLayout's only child. The panel is then sized to fill its parent in both
        // directions.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_request_settings_accessibility, this, false);
        addView(view);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button btnPermission = (Button) view.findViewById(R.id.btn_Permission);
        btnPermission.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_Permission) {
            // The overlay window is removed before the settings screen starts, so the settings
            // activity is not covered by it. Passing false to Finish skips its go-home step, which
            // would otherwise send the user away from the settings screen.
            xkInfo.SetAdminBlockWindow(false);
            xkViewManager.Finish(false);
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // This view is built from the context given to xkViewManager.Init, which need not be
            // an Activity. Starting an activity from a non-Activity context without
            // FLAG_ACTIVITY_NEW_TASK throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            xkUtil.ShowAccessToast(getContext().getString(R.string.Accessibility_Message));
        }
    }
}
