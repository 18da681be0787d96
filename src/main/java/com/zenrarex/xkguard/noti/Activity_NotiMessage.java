/*
 * Builds and shows one dialog per incoming intent. The intent action picks the title source and
 * the buttons: a fixed notice title for the Notice action, otherwise the "Title" extra, and an
 * open-link button plus cancel for the LinkDialog action, otherwise a single OK. Whichever way the
 * dialog closes, its dismiss listener finishes the activity. A new intent replaces the dialog on
 * screen.
 */
package com.zenrarex.xkguard.noti;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.ui.dialog.xkSafeDialog;

/**
 * Shows a push message as a dialog and finishes when it closes. MessagingService passes the
 * message's data pairs as extras: "Title", "Message" and, for a link dialog, "Link".
 */
public class Activity_NotiMessage extends Activity {

    /**
     * Holds the dialog on screen so onNewIntent can remove it before showing the next one.
     */
    private xkSafeDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // The newer message replaces the one on screen without finishing this activity.
        if (dialog != null) {
            // Without clearing the listener first, dismissing the old dialog would finish the
            // activity that is about to show the new message.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        showMessage(intent);
    }

    private void showMessage(Intent intent) {
        String action = intent.getAction();
        // Read for every action but used only by the link button; Uri.parse needs it to be
        // non-null when that button is tapped.
        final String link = intent.getStringExtra("Link");

        xkSafeDialog.Builder builder = new xkSafeDialog.Builder(this);
        builder.SetMessage(intent.getStringExtra("Message"));

        // The Notice action takes its title from a string resource and ignores any "Title" extra.
        if ("com.zenrarex.xkguard.Notice".equals(action)) {
            builder.SetTitleMessage(R.string.NotiMessage_Notice_Title);
        } else {
            builder.SetTitleMessage(intent.getStringExtra("Title"));
        }

        if ("com.zenrarex.xkguard.LinkDialog".equals(action)) {
            builder.SetPositiveButton(R.string.NotiMessage_Link_Open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the link in whatever app handles ACTION_VIEW for it. The dismiss that
                    // follows then finishes this activity through the listener.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.NotiMessage_Cancel, null);
        } else {
            builder.SetPositiveButton(R.string.NotiMessage_OK, null);
        }

        dialog = builder.create();
        // Covers every way the dialog closes, including buttons registered with a null listener,
        // so the activity never stays open without a dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
