/*
 * Shows a full-screen overlay panel asking the user to grant usage access. Its button clears the
 * admin block-window flag and closes the overlay through xkViewManager without going home. It then
 * opens the system usage-access settings as a new task.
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

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.xkViewManager;
import com.zenrarex.xkguard.xkInfo;

public class ViewRequestSettingsUsageStatsManager extends LinearLayout implements View.OnClickListener {

    public ViewRequestSettingsUsageStatsManager(Context context) {
        super(context);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_request_settings_usagestatsmanager, this, false);
        addView(view);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button btnPermission = (Button) view.findViewById(R.id.btn_Permission);
        btnPermission.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_Permission) {

            // The block-window flag is cleared and the overlay removed first, so the settings
            // screen that follows is not hidden under the overlay window. Passing false to Finish
            // keeps the user from being sent to the home screen.
            xkInfo.SetAdminBlockWindow(false);
            xkViewManager.Finish(false);
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // NEW_TASK is needed because the view's context may be a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }
}
