/*
 * Main screen that shows which of four blocking categories are on and leads to reports, settings
 * and password recovery. onCreate looks up the views, clears every state icon, then selects the
 * pair of icons for each category that xkInfo reports as blocked. The recovery icon asks for
 * confirmation in a dialog that shows the stored email, then posts the product, phone number and
 * stored password to the server. The reply returns through the handler as code 301 on success or
 * 513 with error text. Unlike the intro screen, errors here only show a toast and the activity
 * stays open.
 */
package com.zenrarex.xkguard.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrarex.xk.commonlib.handler.OnHandlerMessage;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.retrofit.response.FindPWResponse;
import com.zenrarex.xkguard.ui.dialog.xkSafeDialog;
import com.zenrarex.xkguard.ui.report.Activity_Report;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Activity_Main extends Activity implements View.OnClickListener, OnHandlerMessage {
    private View emptyView = null;

    private RelativeLayout rootLayout = null;

    /**
     * Each category has a named icon and a numbered icon that are set together: app with 01, site
     * with 02, video with 03, ucc with 04.
     */
    private ImageView appStateIcon = null;
    private ImageView siteStateIcon = null;
    private ImageView videoStateIcon = null;
    private ImageView uccStateIcon = null;
    private ImageView state01Icon = null;
    private ImageView state02Icon = null;
    private ImageView state03Icon = null;
    private ImageView state04Icon = null;
    private ImageView reportIcon;
    private ImageView settingIcon;

    private xkHandler handler = new xkHandler(this);
    private xkProgress progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // initViews must run first, because it looks up the icons that updateBlockStates selects,
        // and its reset to unselected is what leaves disabled categories off.
        initViews();
        updateBlockStates();
    }

    private void initViews() {
        progressDialog = new xkProgress(this);

        reportIcon = findViewById(R.id.iv_report);
        settingIcon = findViewById(R.id.iv_setting);
        reportIcon.setOnClickListener(this);
        settingIcon.setOnClickListener(this);

        findViewById(R.id.iv_findpw).setOnClickListener(this);

        rootLayout = findViewById(R.id.layout_main_root);

        appStateIcon = findViewById(R.id.iv_xAppState);
        siteStateIcon = findViewById(R.id.iv_xSiteState);
        videoStateIcon = findViewById(R.id.iv_xVideoState);
        uccStateIcon = findViewById(R.id.iv_xUccState);
        state01Icon = findViewById(R.id.iv_xState01);
        state02Icon = findViewById(R.id.iv_xState02);
        state03Icon = findViewById(R.id.iv_xState03);
        state04Icon = findViewById(R.id.iv_xState04);

        appStateIcon.setSelected(false);
        siteStateIcon.setSelected(false);
        videoStateIcon.setSelected(false);
        uccStateIcon.setSelected(false);
        state01Icon.setSelected(false);
        state02Icon.setSelected(false);
        state03Icon.setSelected(false);
        state04Icon.setSelected(false);
    }

    /**
     * Only selects icons and never clears them, and runs only from onCreate, so flags changed
     * later show up only after the activity is recreated.
     */
    private void updateBlockStates() {
        if (xkInfo.IsBlockXApp()) {
            appStateIcon.setSelected(true);
            state01Icon.setSelected(true);
        }

        if (xkInfo.IsBlockXSite()) {
            siteStateIcon.setSelected(true);
            state02Icon.setSelected(true);
        }

        if (xkInfo.IsBlockXMovie()) {
            videoStateIcon.setSelected(true);
            state03Icon.setSelected(true);
        }

        if (xkInfo.IsBlockXUcc()) {
            uccStateIcon.setSelected(true);
            state04Icon.setSelected(true);
        }
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();

        if (viewID == R.id.iv_report) {
            startActivity(new Intent(this, Activity_Report.class));
        } else if (viewID == R.id.iv_setting) {
            Intent intent = new Intent(this, Activity_Password.class);

            // Settings opens Activity_Password with Password_Switch 1002 and Password_Check 1004,
            // unlike the intro's 1000 with no check extra.
            intent.putExtra("Password_Switch", 1002);
            intent.putExtra("Password_Check", 1004);

            startActivity(intent);
        } else if (viewID == R.id.iv_findpw) {
            final String email = xkInfo.GetEmail();

            // GetStyleString gets the Main_Send_Email_Info template, the %s token, the stored
            // email and the default and orange font colors, and builds the dialog text from them.
            SpannableStringBuilder strMessage = xkMan.GetStyleString(getString(R.string.Main_Send_Email_Info), "%s", email, R.color.Font_Default, R.color.Font_Dialog_Orange);

            new xkSafeDialog.Builder(this)
                    .SetMessage(strMessage)
                    .SetPositiveButton(R.string.Common_OK, R.xml.btn_popup_orange, R.xml.text_popup_orange, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog stays visible after the confirmation dialog
                            // closes, until code 301 or 513 hides it.
                            progressDialog.show();

                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("Product", xkInfo.GetProduct());
                            jsonObject.addProperty("PhoneNumber", xkInfo.GetCTelNum());
                            // The body is JSON with Product, PhoneNumber and Password, serialized
                            // by Gson and sent as text/plain; it has the same layout as the
                            // intro's config request plus the password.
                            jsonObject.addProperty("Password", xkInfo.GetPassword());

                            CheckoutMan.getRetrofit().create(CheckoutRequest.class).requestFindPassword(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(jsonObject))).enqueue(new Callback<FindPWResponse>() {
                                @Override
                                public void onResponse(Call<FindPWResponse> call, Response<FindPWResponse> response) {
                                    if (response.isSuccessful()) {
                                        FindPWResponse result = response.body();
                                        // Only the exact string "Success" counts; any other result
                                        // shows the server's message as a toast.
                                        if (result.getResult().equals("Success")) {
                                            handler.sendEmptyMessage(301);
                                        } else {
                                            Message msg = handler.obtainMessage();
                                            msg.what = 513;
                                            msg.obj = result.getMessage();

                                            handler.sendMessage(msg);
                                        }
                                    } else {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 513;
                                        msg.obj = "";

                                        handler.sendMessage(msg);
                                    }
                                }

                                @Override
                                public void onFailure(Call<FindPWResponse> call, Throwable t) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 513;
                                    msg.obj = getString(R.string.Message_Network_Error);

                                    handler.sendMessage(msg);
                                }
                            });

                            // enqueue returns at once, so the confirmation dialog closes while the
                            // request is still pending.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Common_Cancel, null)
                    .Show();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen dismisses a visible progress dialog; a reply that arrives later still
        // shows its toast and calls hide on that dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void handleMessage(Message msg) {
        // Both 301 and 513 only hide the progress dialog and show a toast; the activity stays open
        // in either case.
        if (msg.what == 301) {
            xkUtil.ShowToast(getString(R.string.SendEmail_Success));
            progressDialog.hide();
        } else if (msg.what == 513) {
            progressDialog.hide();

            xkUtil.ShowToast(msg.obj.toString());
        }
    }
}
