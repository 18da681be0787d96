/*
 * Shows one card each for the storage and location runtime permissions, with a button that opens
 * the system request dialog, and reveals the next-step layout once both are granted.
 * addPermissions builds the cards in onCreate and records them in storageView and locationView,
 * which updatePermissionButtons and handleMessage then use. Grant state is re-read in onResume and
 * after each request result, so the screen follows changes made in system settings. After the
 * first layout pass, the measured background height goes to handleMessage, which splits it between
 * the two cards.
 */
package com.zenrarex.xkguard.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.PermissionChecker;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.xk.commonlib.handler.OnHandlerMessage;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xkguard.R;

public class RequestPermissionActivity extends Activity implements View.OnClickListener, OnHandlerMessage {
    /**
     * Permissions are requested as a pair, but every grant check in this class reads only element
     * 0 of the array.
     */
    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    LinearLayout contentsLayout;
    ScrollView scrollView;

    /**
     * Card views saved by addPermissionView for request codes 100 and 200; null until
     * addPermissions has run.
     */
    View storageView;
    View locationView;

    LinearLayout nextLayout;
    LinearLayout startLayout;

    /**
     * Created in onCreate before the layout listener is registered, because that listener sends
     * its height message through it.
     */
    xkHandler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_requestpermission);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        handler = new xkHandler(this);

        contentsLayout = (LinearLayout) findViewById(R.id.LinearLayoutContents);
        scrollView = (ScrollView) findViewById(R.id.ScrollView);

        // Must run before updatePermissionButtons, which dereferences storageView and locationView
        // without a null check.
        addPermissions();

        final LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.LinearLayoutBackground);
        // The first layout pass posts the height and removes the listener, since the resize
        // itself lays out again. Posting through the handler moves the resize out of the layout
        // callback.
        backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                backgroundLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = backgroundLayout.getMeasuredHeight();

                Message msg = handler.obtainMessage();
                msg.what = 1000;
                Bundle bundle = new Bundle();
                bundle.putInt("EXTRA_HEIGHT", height);
                msg.setData(bundle);

                handler.sendMessage(msg);
            }
        });

        nextLayout = (LinearLayout) findViewById(R.id.ll_Next);
        // Hidden until onResume runs the grant check, so the next step is not shown before that
        // check.
        nextLayout.setVisibility(View.GONE);

        startLayout = (LinearLayout) findViewById(R.id.ll_btn_Service_Start);
        startLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-checking on every resume catches grants or revocations made in system settings while
        // this screen was in the background.
        if ((isAllGranted(this))) {
            nextLayout.setVisibility(View.VISIBLE);
        } else {
            nextLayout.setVisibility(View.GONE);
        }

        updatePermissionButtons();
    }

    /**
     * Sets each card's button from the live grant state: disabled and labelled as granted once
     * element 0 of its pair is held, otherwise enabled with the request label. Both card fields
     * must already be set.
     */
    private void updatePermissionButtons() {
        if (PermissionChecker.checkSelfPermission(this, storagePermissions[0]) == PermissionChecker.PERMISSION_GRANTED) {
            Button btn = (Button) storageView.findViewById(R.id.ButtonPermissionRequest);
            btn.setEnabled(false);
            btn.setText(R.string.PermissionGranted);
        } else {
            Button btn = (Button) storageView.findViewById(R.id.ButtonPermissionRequest);
            btn.setEnabled(true);
            btn.setText(R.string.PermissionGrant);
        }

        if (PermissionChecker.checkSelfPermission(this, locationPermissions[0]) == PermissionChecker.PERMISSION_GRANTED) {
            Button btn = (Button) locationView.findViewById(R.id.ButtonPermissionRequest);
            btn.setEnabled(false);
            btn.setText(R.string.PermissionGranted);
        } else {
            Button btn = (Button) locationView.findViewById(R.id.ButtonPermissionRequest);
            btn.setEnabled(true);
            btn.setText(R.string.PermissionGrant);
        }
    }

    /**
     * Overload for a card with its top divider hidden.
     */
    private void addPermissionView(String permissionName, String permissionTitle, String permissionDesc, Drawable icon, int requestCode) {
        addPermissionView(permissionName, permissionTitle, permissionDesc, icon, false, requestCode);
    }

    /**
     * Builds one permission card from layout_requestpermission_unit and appends it to
     * contentsLayout. The button's tag holds the request code, which onClick unboxes to pick which
     * pair to request. Codes 100 and 200 also store the card in storageView or locationView and
     * set the button's enabled state from the current grant; any other code leaves no field set
     * and the button enabled.
     */
    private void addPermissionView(String permissionName, String permissionTitle, String permissionDesc, Drawable icon, boolean hasTopLine, int requestCode) {
        // Zero height with weight 1 gives every card an equal share of the contents layout until
        // handleMessage sets a measured height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        );

        LayoutInflater inflater = LayoutInflater.from(this);
        String perm = null;
        // Inflated with no parent; the card receives its layout params only when added at the end
        // of this method.
        View v = inflater.inflate(R.layout.layout_requestpermission_unit, null);

        LinearLayout topLine = (LinearLayout) v.findViewById(R.id.LinearLayoutTopLine);
        if (hasTopLine) {
            topLine.setVisibility(View.VISIBLE);
        } else {
            topLine.setVisibility(View.GONE);
        }

        ImageView iconView = (ImageView) v.findViewById(R.id.ImageViewPermissionIcon);
        iconView.setImageDrawable(icon);
        iconView.setColorFilter(Color.BLACK);

        final TextView nameView = (TextView) v.findViewById(R.id.TextViewPermissionName);
        // Text from the opening bracket is bolded. For "Allow [Storage] access", startIndex is 6
        // and endIndex is 14, and the exclusive span covers indices 6 to 13, so "[" and the word
        // are bold while "]" is not; both brackets stay in the text. Without both brackets the
        // plain string is used.
        final int startIndex = permissionName.indexOf("[");
        final int endIndex = permissionName.indexOf("]");
        SpannableStringBuilder builder = null;
        if ((startIndex >= 0) && (endIndex >= 0)) {
            builder = new SpannableStringBuilder();
            builder.append(permissionName);
            builder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (builder != null) {
            nameView.setText(builder);
        } else {
            nameView.setText(permissionName);
        }

        Button btn = (Button) v.findViewById(R.id.ButtonPermissionRequest);
        // Stored as a boxed Integer; onClick casts it back with (int).
        btn.setTag(requestCode);
        btn.setOnClickListener(this);

        TextView titleView = (TextView) v.findViewById(R.id.TextViewPermissionTitle);
        titleView.setText(permissionTitle);

        TextView descView = (TextView) v.findViewById(R.id.TextViewPermissionDesc);
        descView.setText(permissionDesc);

        // set button disabled
        switch (requestCode) {
            case 100:
                perm = storagePermissions[0];
                storageView = v;
                break;

            case 200:
                perm = locationPermissions[0];
                locationView = v;
                break;
        }
        // perm stays null for request codes other than 100 and 200, so such a button is always
        // enabled.
        if (perm != null) {
            if (PermissionChecker.checkSelfPermission(this, perm) == PermissionChecker.PERMISSION_GRANTED) {
                btn.setEnabled(false);
            } else {
                btn.setEnabled(true);
            }
        } else {
            btn.setEnabled(true);
        }

        contentsLayout.addView(v, layoutParams);
    }

    private void addStoragePermission() {
        String permissionName = getString(R.string.PermissionNameStorage);
        String permissionTitle = getString(R.string.PermissionTitleStorage);
        String permissionDesc = getString(R.string.PermissionDescStorage);
        Drawable icon = null;
        try {
            // The icon comes from the permission group entry in the system "android" package's
            // resources. If either lookup throws NameNotFoundException, the stack trace is printed
            // and the card is built with a null icon.
            PermissionGroupInfo permissionGroupInfo = getPackageManager().getPermissionGroupInfo(Manifest.permission_group.STORAGE, 0);
            Resources resources = getPackageManager().getResourcesForApplication("android");
            icon = resources.getDrawable(permissionGroupInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        addPermissionView(permissionName, permissionTitle, permissionDesc, icon, 100);
    }

    private void addLocationPermission() {
        String permissionName = getString(R.string.PermissionNameLocation);
        String permissionTitle = getString(R.string.PermissionTitleLocation);
        String permissionDesc = getString(R.string.PermissionDescLocation);
        Drawable icon = null;
        try {
            PermissionGroupInfo permissionGroupInfo = getPackageManager().getPermissionGroupInfo(Manifest.permission_group.LOCATION, 0);
            Resources resources = getPackageManager().getResourcesForApplication("android");
            icon = resources.getDrawable(permissionGroupInfo.icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Passing true shows the top divider, separating this second card from the storage card
        // above it.
        addPermissionView(permissionName, permissionTitle, permissionDesc, icon, true, 200);
    }

    /**
     * The call order sets the card order: storage first, location below.
     */
    private void addPermissions() {
        addStoragePermission();
        addLocationPermission();
    }

    @Override
    public void onClick(View v) {
        // Every view other than the start layout is a card button whose tag is its request code;
        // the start layout has no tag, so this id check must route it before the cast.
        if (v.getId() != R.id.ll_btn_Service_Start) {
            int requestCode = (int) v.getTag();

            switch (requestCode) {
                case 100:
                    // Below API 23 nothing is requested; isAllGranted already reports true there,
                    // so the next step appears without a request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(storagePermissions, requestCode);
                    }
                    break;
                case 200:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(locationPermissions, requestCode);
                    }
                    break;
            }
        } else {
            // finish() removes this screen from the back stack, so leaving the next activity does
            // not return here.
            Intent intent = new Intent(this, RequestSystemPermissionActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Static so other components can test the same condition without this activity. Below API 23
     * it returns true at once; otherwise it needs element 0 of both the storage and location
     * pairs.
     */
    public static boolean isAllGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (PermissionChecker.checkSelfPermission(context, storagePermissions[0]) != PermissionChecker.PERMISSION_GRANTED) {
            return false;
        }
        if (PermissionChecker.checkSelfPermission(context, locationPermissions[0]) != PermissionChecker.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 100: {
                    // This flag becomes true when any result is DENIED. An empty result array, as
                    // on a cancelled dialog, leaves it false and shows no toast.
                    boolean isDenied = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            isDenied = true;
                            break;
                        }
                    }

                    if (isDenied) {
                        // After a denial, Android reports no rationale once the user has chosen
                        // not to be asked again, so that case gets the never-again message with a
                        // fixed label passed into its format string.
                        if (shouldShowRequestPermissionRationale(storagePermissions[0])) {
                            Toast.makeText(this, this.getString(R.string.PermissionDenyToast), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, this.getString(R.string.PermissionDenyNeverAgain, "저장소"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case 200: {
                    boolean isDenied = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            isDenied = true;
                            break;
                        }
                    }

                    if (isDenied) {
                        // Same rule as the storage case, checked against the location pair's first
                        // permission.
                        if (shouldShowRequestPermissionRationale(locationPermissions[0])) {
                            Toast.makeText(this, this.getString(R.string.PermissionDenyToast), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, this.getString(R.string.PermissionDenyNeverAgain, "위치"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
        }

        // Runs for every request code and API level, so the buttons and next layout reflect the
        // state after the dialog closes.
        updatePermissionButtons();

        if ((isAllGranted(this))) {
            nextLayout.setVisibility(View.VISIBLE);
        } else {
            nextLayout.setVisibility(View.GONE);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1000: {
                // Answers the message sent by the layout listener in onCreate. Each card is set to
                // half the measured background height: 1600 gives each card 800, and 1601 also
                // gives 800 by integer division. The null checks skip a card that was never built.
                int height = msg.getData().getInt("EXTRA_HEIGHT");
                if (storageView != null) {
                    ViewGroup.LayoutParams params = storageView.getLayoutParams();
                    params.height = height / 2;
                    storageView.setLayoutParams(params);
                }
                if (locationView != null) {
                    ViewGroup.LayoutParams params = locationView.getLayoutParams();
                    params.height = height / 2;
                    locationView.setLayoutParams(params);
                }
            }
            break;
        }
    }
}
