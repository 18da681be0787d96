/*
 * Settings screen for a blocking app. It loads each toggle from locally stored config, then sends
 * every change to the server as a JSON config request, and writes the new value locally only when
 * the server answers "Success". Retrofit callbacks never touch the progress dialog directly: they
 * send message codes through the handler, and handleMessage then hides progress, shows toasts or
 * moves the ViewFlipper. Other actions on the screen clear or choose the default browser, delete
 * the account (stop the service, wipe local data, then open the system uninstall screen), open the
 * password screen and show an email-change subpage. Back navigation pops that subpage first, and
 * only at the root page leaves the screen.
 */
package com.zenrarex.xkguard.ui.setting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrarex.xk.commonlib.handler.OnHandlerMessage;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xk.devicemanager.AdminReceiver;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.retrofit.response.DeleteResponse;
import com.zenrarex.xkguard.retrofit.response.SetConfigResponse;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.ui.Activity_Main;
import com.zenrarex.xkguard.ui.Activity_Password;
import com.zenrarex.xkguard.ui.dialog.xkSafeDialog;
import com.zenrarex.xkguard.ui.xkProgress;
import com.zenrarex.xkguard.xkDBMan;
import com.zenrarex.xkguard.xkInfo;
import com.zenrarex.xkguard.xkMan;

import io.realm.Realm;

import kr.co.zenrarex.privacy.util.cache.RealmCache;
import kr.co.zenrarex.privacy.util.cache.site.AdultCache;
import kr.co.zenrarex.privacy.util.cache.ucc.AdultUccCache;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for every control and as the message target of its own handler.
 * Asynchronous work reports back only through numeric message codes, which are interpreted in
 * handleMessage.
 */
public class Activity_Setting extends Activity implements View.OnClickListener, OnHandlerMessage {
    /**
     * Compared in goBack with the "Password_Check" extra of the launching intent. When they match,
     * the screen simply finishes instead of reopening the main screen.
     */
    private final int REQ_CHECK_SETTING_PASSWORD = 1005;
    /**
     * Child 0 is the main settings page. The email layout is appended as child 1 and removed again
     * whenever navigation steps back, so a displayed index above 0 means a subpage is open.
     */
    private ViewFlipper viewFlipper = null;
    private TextView titleView = null;
    /**
     * Created anew on each tap of the email row. Its "Email" tag decides the title that is set
     * when message 201 flips to it.
     */
    private LinearLayout emailModifyView = null;
    /**
     * While this is non-null, onKeyUp consumes the back key without navigating anywhere.
     */
    private View overlayView = null;
    private RelativeLayout rootLayout = null;

    private ImageButton deleteButton = null;

    /**
     * Each box gets a tag in initViews. onClick only checks that a tag is non-null to route a
     * click into the server-sync branch, so removing a tag silently moves that box to the other
     * branch.
     */
    private CheckBox
            blockAppBox = null,
            blockMovieBox = null,
            blockSiteBox = null,
            blockUccBox = null,
            detectBrowserBox = null,
            defaultBrowserBox = null,
            pushBox = null,
            smsBox = null,
            mailBox = null;

    /**
     * Built at field initialisation with this activity as its OnHandlerMessage target. Retrofit
     * callbacks and the email layout report through it using the codes that handleMessage switches
     * on.
     */
    private xkHandler handler = new xkHandler(this);
    /**
     * Created in initViews. It is shown when any tagged box is tapped and hidden by handleMessage,
     * or directly in the default-browser branch.
     */
    private xkProgress progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Only Android 8.0 (API 26) gets an unspecified orientation; every other API level is
        // locked to portrait.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.O: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            }
            default: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // Must run here because onResume reads defaultBrowserBox, and the lifecycle always calls
        // onResume after onCreate.
        initViews();
    }


    /**
     * Binds the views and attaches this activity as click listener. It tags every toggle and seeds
     * checked states from stored xkInfo values, while the default-browser state comes from xkMan
     * instead.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.layout_setting_root);
        viewFlipper = (ViewFlipper) findViewById(R.id.vf_setting);
        progress = new xkProgress(this);

        blockAppBox = (CheckBox) findViewById(R.id.cb_blockapp);
        blockMovieBox = (CheckBox) findViewById(R.id.cb_blockmovie);
        blockSiteBox = (CheckBox) findViewById(R.id.cb_blocksite);
        blockUccBox = (CheckBox) findViewById(R.id.cb_blockucc);
        detectBrowserBox = (CheckBox) findViewById(R.id.cb_detectbrowser);
        defaultBrowserBox = (CheckBox) findViewById(R.id.cb_defaultbrowser);
        pushBox = (CheckBox) findViewById(R.id.cb_push);
        smsBox = (CheckBox) findViewById(R.id.cb_sms);
        mailBox = (CheckBox) findViewById(R.id.cb_mail);

        deleteButton = (ImageButton) findViewById(R.id.btn_Delete);
        // The delete button has no tag, so its click falls through to the untagged branch of
        // onClick.
        deleteButton.setOnClickListener(this);

        blockAppBox.setOnClickListener(this);
        // The tag strings are never read as JSON keys. Each branch writes its own key, so renaming
        // a tag alone changes nothing that is sent.
        blockAppBox.setTag("BlockApp");
        blockMovieBox.setOnClickListener(this);
        blockMovieBox.setTag("BlockVideo");
        blockSiteBox.setOnClickListener(this);
        blockSiteBox.setTag("BlockSite");
        blockUccBox.setOnClickListener(this);
        blockUccBox.setTag("BlockUCC");
        detectBrowserBox.setOnClickListener(this);
        detectBrowserBox.setTag("BlockOtherBrowser");
        defaultBrowserBox.setOnClickListener(this);
        defaultBrowserBox.setTag("DefaultBrowser");
        smsBox.setOnClickListener(this);
        smsBox.setTag("BySMS");
        pushBox.setOnClickListener(this);
        pushBox.setTag("ByPush");
        mailBox.setOnClickListener(this);
        mailBox.setTag("ByEmail");

        // These initial states reflect local config, which the callbacks update only after the
        // server has confirmed a change.
        blockAppBox.setChecked(xkInfo.IsBlockXApp());
        blockMovieBox.setChecked(xkInfo.IsBlockXMovie());
        blockSiteBox.setChecked(xkInfo.IsBlockXSite());
        blockUccBox.setChecked(xkInfo.IsBlockXUcc());
        detectBrowserBox.setChecked(xkInfo.IsDetectBrowser());
        // IsDefaultBrowser returns an int, and only 1 shows as checked; 0 or any other value
        // leaves the box unchecked.
        defaultBrowserBox.setChecked(xkMan.IsDefaultBrowser() == 1);
        smsBox.setChecked(xkInfo.IsReceiveSMS());
        pushBox.setChecked(xkInfo.IsReceivePush());
        mailBox.setChecked(xkInfo.IsReceiveEmail());

        titleView = (TextView) findViewById(R.id.tv_Title);

        ((TextView) findViewById(R.id.tv_version)).setText(xkMan.GetAppVersion());
        ((LinearLayout) findViewById(R.id.layout_setting_password)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.layout_setting_email)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // The default browser can be changed outside this screen, for example through the chooser
        // opened from the default-browser branch. Re-reading it on every resume keeps the box in
        // line with the system state.
        boolean isDefault = xkMan.IsDefaultBrowser() == 1;
        defaultBrowserBox.setChecked(isDefault);
        super.onResume();
    }

    /**
     * Works in two tiers. Tagged checkboxes show progress and sync one setting each; untagged
     * views handle delete, password, the email subpage and back.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Setting 설정 변경 & 부가기능 View
        if (v.getTag() != null) {
            // Progress is shown before branching, so every tagged branch must hide it again. The
            // network branches do so through message 50 or 513, and the default-browser branch
            // calls hideProgress directly.
            progress.show();
            if (id == R.id.cb_blockapp) {    // 앱 차단 기능
                // A CheckBox toggles before its click listener runs, so isChecked already holds
                // the new state. For example, checking the box sends
                // {"Product":…,"PhoneNumber":…,"BlockApp":"ON"}.
                final JsonObject jsonBody = new JsonObject();
                jsonBody.addProperty("Product", xkInfo.GetProduct());
                jsonBody.addProperty("PhoneNumber", xkInfo.GetCTelNum());
                jsonBody.addProperty("BlockApp", blockAppBox.isChecked() ? "ON" : "OFF");
                CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                // Gson serialises the object and the result is posted as a text/plain body.
                // enqueue returns at once, and one of the callbacks below runs later.
                request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(jsonBody))).enqueue(new Callback<SetConfigResponse>() {

                    @Override
                    public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                        // There are three outcomes. An HTTP success with result "Success" stores
                        // the value and sends 50. An HTTP success with any other result sends 513
                        // carrying the server message. A non-2xx reply sends 513 with empty text.
                        if (response.isSuccessful()) {
                            SetConfigResponse config = response.body();
                            if (config.getResult().equals("Success")) {
                                // The new state is persisted only here, after server confirmation.
                                // The box itself is not changed by either failure path.
                                xkInfo.SetBlockXApp(blockAppBox.isChecked());
                                handler.sendEmptyMessage(50);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = config.getMessage();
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
                    public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                        // Called when the call cannot complete, for example when there is no
                        // connection or a timeout. It sends 513 with the localised network-error
                        // string so that handleMessage hides progress and shows a toast.
                        Message msg = handler.obtainMessage();
                        msg.what = 513;
                        msg.obj = getString(R.string.Message_Network_Error);
                        handler.sendMessage(msg);
                    }
                });
            } else if (id == R.id.cb_blockmovie) { // 동영상 차단
                // Same request, response and message pattern as the app-block branch, with the
                // setting sent under the top-level key "BlockVideo".
                JsonObject jsonBody = new JsonObject();
                jsonBody.addProperty("Product", xkInfo.GetProduct());
                jsonBody.addProperty("PhoneNumber", xkInfo.GetCTelNum());
                jsonBody.addProperty("BlockVideo", blockMovieBox.isChecked() ? "ON" : "OFF");
                CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(jsonBody))).enqueue(new Callback<SetConfigResponse>() {

                    @Override
                    public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                        if (response.isSuccessful()) {
                            SetConfigResponse config = response.body();
                            if (config.getResult().equals("Success")) {
                                xkInfo.SetBlockXMovie(blockMovieBox.isChecked());  // SharedPreference 설정 (Config)
                                handler.sendEmptyMessage(50);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = config.getMessage();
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
                    public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                        Message msg = handler.obtainMessage();
                        msg.what = 513;
                        msg.obj = getString(R.string.Message_Network_Error);
                        handler.sendMessage(msg);
                    }
                });
            } else if (id == R.id.cb_blocksite) { // 인터넷 유해 SITE 정보 차단
                // Same pattern again, with the site-blocking setting sent under the top-level key
                // "BlockSite".
                JsonObject jsonBody = new JsonObject();
                jsonBody.addProperty("Product", xkInfo.GetProduct());
                jsonBody.addProperty("PhoneNumber", xkInfo.GetCTelNum());
                jsonBody.addProperty("BlockSite", blockSiteBox.isChecked() ? "ON" : "OFF");
                CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(jsonBody))).enqueue(new Callback<SetConfigResponse>() {

                    @Override
                    public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                        if (response.isSuccessful()) {
                            SetConfigResponse config = response.body();
                            if (config.getResult().equals("Success")) {
                                xkInfo.SetBlockXSite(blockSiteBox.isChecked()); // SharedPreference 설정 (Config)
                                handler.sendEmptyMessage(50);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = config.getMessage();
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
                    public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                        Message msg = handler.obtainMessage();
                        msg.what = 513;
                        msg.obj = getString(R.string.Message_Network_Error);
                        handler.sendMessage(msg);
                    }
                });
            } else if (id == R.id.cb_blockucc) { // 인터넷 유해 UCC 정보 차단
                // Same pattern again, with the UCC-blocking setting sent under the top-level key
                // "BlockUCC".
                JsonObject jsonBody = new JsonObject();
                jsonBody.addProperty("Product", xkInfo.GetProduct());
                jsonBody.addProperty("PhoneNumber", xkInfo.GetCTelNum());
                jsonBody.addProperty("BlockUCC", blockUccBox.isChecked() ? "ON" : "OFF");
                CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(jsonBody))).enqueue(new Callback<SetConfigResponse>() {

                    @Override
                    public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                        if (response.isSuccessful()) {
                            SetConfigResponse config = response.body();
                            if (config.getResult().equals("Success")) {
                                xkInfo.SetBlockXUcc(blockUccBox.isChecked());
                                handler.sendEmptyMessage(50);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = config.getMessage();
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
                    public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                        Message msg = handler.obtainMessage();
                        msg.what = 513;
                        msg.obj = getString(R.string.Message_Network_Error);
                        handler.sendMessage(msg);
                    }
                });
            } else if (id == R.id.cb_detectbrowser) {
                // 다른 인터넷 브라우저 차단 설정 (기본 브라우저가 아니면 설정 안내)
                boolean isDefault = (xkMan.IsDefaultBrowser() == 1);
                // Stored config still holds the value from before this click, so this case means
                // detection is being turned on while this app is not the default browser. The
                // dialog only informs the user; the request below is sent either way.
                if (!isDefault && !xkInfo.IsDetectBrowser()) {
                    new xkSafeDialog.Builder(this)
                            .SetMessage(getString(R.string.SB_Promote_Default_Browser))
                            .SetPositiveButton(getString(R.string.SB_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .Show();
                }
                // The server request is sent regardless of the dialog above, and the stored value
                // changes only after success, as in the other branches.
                JsonObject jsonBody = new JsonObject();
                jsonBody.addProperty("Product", xkInfo.GetProduct());
                jsonBody.addProperty("PhoneNumber", xkInfo.GetCTelNum());
                jsonBody.addProperty("BlockOtherBrowser", detectBrowserBox.isChecked() ? "ON" : "OFF");
                CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(jsonBody)))
                        .enqueue(new Callback<SetConfigResponse>() {


                            @Override
                            public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                                if (response.isSuccessful()) {
                                    SetConfigResponse config = response.body();
                                    if (config.getResult().equals("Success")) {
                                        xkInfo.SetDetectBrowser(detectBrowserBox.isChecked());
                                        handler.sendEmptyMessage(50);
                                    } else {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 513;
                                        msg.obj = config.getMessage();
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
                            public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = getString(R.string.Message_Network_Error);
                                handler.sendMessage(msg);
                            }
                        });
            } else if (id == R.id.cb_defaultbrowser) {
                /**
                 * 기본 브라우저 설정/해제
                 * 인터넷 브라우저 차단 설정 상태에서는 해제 여부를 확인한다.
                 */
                hideProgress();
                // This branch makes no server call, so the progress shown above has just been
                // dismissed. The state is read fresh from the system rather than from the box,
                // because the click has already flipped the box.
                final boolean defBrowser = xkMan.IsDefaultBrowser() == 1;

                // There are three cases. If the app is default and detection is on, a confirm
                // dialog asks first. If it is default only, the default is cleared immediately. If
                // it is not default, the browser-selection dialog opens.
                if (defBrowser && xkInfo.IsDetectBrowser()) {
                    new xkSafeDialog.Builder(this)
                            .SetMessage(getString(R.string.SB_Setting_Uncheck_Default))
                            .setNegativeButton(R.string.SB_Setting_Release, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ComponentName cn = getComponentName();
                                    // Clearing this package's preferred activities drops every
                                    // default-app choice the package holds, which includes the
                                    // browser default.
                                    xkMan.GetContext().getPackageManager().clearPackagePreferredActivities(cn.getPackageName());
                                    Toast.makeText(Activity_Setting.this, getString(R.string.SB_ClearDefaultBrowser), Toast.LENGTH_SHORT).show();
                                    defaultBrowserBox.setChecked(false);
                                    dialog.dismiss();
                                }
                            })
                            .SetPositiveButton(getString(R.string.SB_Setting_Keep), null)
                            .Show();
                    // The click has already toggled the box, so it is reset to the real state
                    // right away. Only the release button in the dialog unchecks it.
                    defaultBrowserBox.setChecked(defBrowser);
                } else if (defBrowser) {
                    final ComponentName cn = getComponentName();
                    xkMan.GetContext().getPackageManager().clearPackagePreferredActivities(cn.getPackageName());
                    Toast.makeText(this, getString(R.string.SB_ClearDefaultBrowser), Toast.LENGTH_SHORT).show();
                    defaultBrowserBox.setChecked(false);
                } else {
                    xkMan.Select_AlertDialogBuilder(this, true).create().show();
                    // Reset to the unchanged state. If the user makes this app default through the
                    // dialog, onResume picks up the new state on return.
                    defaultBrowserBox.setChecked(defBrowser);
                }
            } else if (id == R.id.cb_push) {  // Push 수신 여부
                // Notification channels nest their key under a "Manager" object, e.g.
                // {"Product":…,"PhoneNumber":…,"Manager":{"ByPush":"OFF"}}, unlike the blocking
                // settings, which are top-level keys.
                JsonObject json = new JsonObject();
                json.addProperty("Product", xkInfo.GetProduct());
                json.addProperty("PhoneNumber", xkInfo.GetCTelNum());

                JsonObject manager = new JsonObject();
                manager.addProperty("ByPush", pushBox.isChecked() ? "ON" : "OFF");
                json.add("Manager", manager);
                CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(json))).enqueue(new Callback<SetConfigResponse>() {

                    @Override
                    public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                        if (response.isSuccessful()) {
                            SetConfigResponse config = response.body();
                            if (config.getResult().equals("Success")) {
                                xkInfo.SetReceivePush(pushBox.isChecked());  // SharedPreference 설정 (Config)
                                handler.sendEmptyMessage(50);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = config.getMessage();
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
                    public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                        Message msg = handler.obtainMessage();
                        msg.what = 513;
                        msg.obj = getString(R.string.Message_Network_Error);
                        handler.sendMessage(msg);
                    }
                });
            } else if (id == R.id.cb_sms) { // SMS 수신 여부
                // Same nested "Manager" body as the push branch, with the key "BySMS". On success
                // the SMS preference is stored.
                JsonObject json = new JsonObject();
                json.addProperty("Product", xkInfo.GetProduct());
                json.addProperty("PhoneNumber", xkInfo.GetCTelNum());

                JsonObject manager = new JsonObject();
                manager.addProperty("BySMS", smsBox.isChecked() ? "ON" : "OFF");
                json.add("Manager", manager);
                CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(json))).enqueue(new Callback<SetConfigResponse>() {

                    @Override
                    public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                        if (response.isSuccessful()) {
                            SetConfigResponse config = response.body();
                            if (config.getResult().equals("Success")) {
                                xkInfo.SetReceiveSMS(smsBox.isChecked());
                                handler.sendEmptyMessage(50);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = config.getMessage();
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
                    public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                        Message msg = handler.obtainMessage();
                        msg.what = 513;
                        msg.obj = getString(R.string.Message_Network_Error);
                        handler.sendMessage(msg);
                    }
                });
            } else if (id == R.id.cb_mail) { // Email 수신 여부
                // Same nested "Manager" body, with the key "ByEmail". On success the email
                // preference is stored.
                JsonObject json = new JsonObject();
                json.addProperty("Product", xkInfo.GetProduct());
                json.addProperty("PhoneNumber", xkInfo.GetCTelNum());

                JsonObject manager = new JsonObject();
                manager.addProperty("ByEmail", mailBox.isChecked() ? "ON" : "OFF");
                json.add("Manager", manager);
                CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(json))).enqueue(new Callback<SetConfigResponse>() {

                    @Override
                    public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                        if (response.isSuccessful()) {
                            SetConfigResponse config = response.body();
                            if (config.getResult().equals("Success")) {
                                xkInfo.SetReceiveEmail(mailBox.isChecked());
                                handler.sendEmptyMessage(50);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 513;
                                msg.obj = config.getMessage();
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
                    public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                        Message msg = handler.obtainMessage();
                        msg.what = 513;
                        msg.obj = getString(R.string.Message_Network_Error);
                        handler.sendMessage(msg);
                    }
                });
            }
        } else if (id == R.id.btn_Delete) { // 어플 삭제 요청
            // The deletion request is sent only after the user confirms; the cancel button has no
            // listener, so it does nothing beyond closing the dialog.
            xkSafeDialog.Builder builder = new xkSafeDialog.Builder(this);
            builder.SetMessage(R.string.Setting_DeleteApp)
                    .SetPositiveButton(R.string.Common_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On success nothing hides this progress or sends a message. The
                            // uninstall screen is started instead, and onPause dismisses the
                            // progress when that screen covers this activity.
                            progress.show();
                            JsonObject json = new JsonObject();
                            json.addProperty("Product", xkInfo.GetProduct());
                            json.addProperty("PhoneNumber", xkInfo.GetCTelNum());
                            CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
                            request.requestDelete(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(json))).enqueue(new Callback<DeleteResponse>() {
                                @Override
                                public void onResponse(Call<DeleteResponse> call, Response<DeleteResponse> response) {
                                    if (response.isSuccessful()) {
                                        DeleteResponse del = response.body();
                                        if (del.getResult().equals("Success")) {
                                            // 개인설정 정보 초기화
                                            // service 중단
                                            if (xkInfo.IsStartService()) {
                                                /**
                                                 * 서비스 중지요청
                                                 */
                                                ServiceClass.StopService(Activity_Setting.this);
                                            }

                                            // Runs whether or not the service was started; device
                                            // admin is disabled only if the app currently holds
                                            // admin rights.
                                            AdminReceiver.SetRun(false);
                                            if (xkInfo.IsAdmin()) {
                                                xkMan.SetAdminDisable();
                                            }

                                            // Ends the per-number topic subscription
                                            // "xkguard-android-<number>". This is ordered before
                                            // DeletePreference clears the stored settings.
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("xkguard-android-" + xkInfo.GetCTelNum());

                                            // The local wipe runs in a fixed order: preferences
                                            // first, then the app database, then the Realm caches
                                            // below.
                                            xkInfo.DeletePreference();  // 환경설정 저장정보 초기화
                                            xkDBMan.DeleteAllDB();

                                            Realm realm = RealmCache.getInstance(Activity_Setting.this).getRealm();
                                            // Both cache tables are cleared in one transaction. If
                                            // either delete throws, the transaction is cancelled,
                                            // neither table ends half-cleared, and the flow still
                                            // goes on to uninstall.
                                            try {
                                                realm.beginTransaction();
                                                realm.where(AdultCache.class).findAll().deleteAllFromRealm();
                                                realm.where(AdultUccCache.class).findAll().deleteAllFromRealm();
                                                realm.commitTransaction();
                                            } catch (java.lang.Exception ignored) {
                                                realm.cancelTransaction();
                                            }

                                            // ACTION_DELETE with a "package:" URI opens the system
                                            // uninstall prompt for this app, and the user must
                                            // still confirm it there.
                                            Intent packageURIIntent = new Intent(Intent.ACTION_DELETE);
                                            packageURIIntent.setData(Uri.parse("package:" + xkMan.GetContext().getPackageName()));
                                            startActivity(packageURIIntent);
                                        } else {
                                            Message msg = handler.obtainMessage();
                                            msg.what = 513;
                                            msg.obj = del.getMessage();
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
                                public void onFailure(Call<DeleteResponse> call, Throwable t) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 513;
                                    msg.obj = getString(R.string.Message_Network_Error);
                                    handler.sendMessage(msg);
                                }
                            });
                            // The dialog closes right after the request is enqueued, without
                            // waiting for the response.
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.Common_Cancel, null).Show();
        } else if (id == R.id.layout_setting_password) {
            // Opens the password screen with mode 1001. SINGLE_TOP reuses an instance that is
            // already at the top instead of stacking a new one.
            Intent intent = new Intent(this, Activity_Password.class);
            intent.putExtra("Password_Switch", 1001);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (id == R.id.layout_setting_email) {
            // A new layout is appended on every tap, and it receives the handler so that it can
            // report codes 201–206. The flipper moves to it only when message 201 arrives.
            emailModifyView = new Layout_Email_Modify(this, handler);
            emailModifyView.setTag("Email");
            viewFlipper.addView(emailModifyView);
        } else if (id == R.id.iv_back) {
            goBack();
        }
    }

    /**
     * With a subpage open, slides back to the previous page and removes the subpage. At the root
     * page, it either finishes the screen or returns to the main screen.
     */
    private void goBack() {
        if (viewFlipper.getDisplayedChild() > 0) {  // 이전화면 돌아가기 (ViewFlipper)
            // The index is captured before showPrevious so that the page being left is the one
            // removed. For example, displayed 1, then showPrevious shows 0, then child 1 is
            // removed.
            int nextChild = viewFlipper.getDisplayedChild();

            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Activity_Setting.this, R.anim.anim_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Activity_Setting.this, R.anim.anim_right_out));
            viewFlipper.showPrevious();
            viewFlipper.removeViewAt(nextChild);
            if (viewFlipper.getDisplayedChild() == 0) {
                titleView.setText(R.string.Main_Btn_Setting);
            }
        } else { // 비밀번호 확인으로 들어온 경우 종료, 아니면 main으로 이동
            // When opened after a password check carrying 1005, the screen just finishes and
            // returns to its caller. Otherwise CLEAR_TOP with SINGLE_TOP brings an existing
            // Activity_Main to the front, closing the activities above it.
            if (getIntent().getExtras().getInt("Password_Check") == REQ_CHECK_SETTING_PASSWORD) {
                finish();
            } else {
                Intent intent = new Intent(this, Activity_Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracking starts on the first back press so that onKeyUp can act on release. Auto-repeat
        // presses go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A tracked, uncancelled back release that pops a subpage is consumed here. At the root,
        // super.onKeyUp dispatches it to onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
            if (overlayView != null) {
                return true;
            }
            // Same pop sequence as goBack. Handling it here means onBackPressed is reached only
            // when the root page is showing.
            if (viewFlipper.getDisplayedChild() > 0) {  // 이전화면 돌아가기 (ViewFlipper)
                int nextChild = viewFlipper.getDisplayedChild();


                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Activity_Setting.this, R.anim.anim_right_in));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Activity_Setting.this, R.anim.anim_right_out));
                viewFlipper.showPrevious();
                viewFlipper.removeViewAt(nextChild);

                if (viewFlipper.getDisplayedChild() == 0) {
                    titleView.setText(R.string.Main_Btn_Setting);
                }
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Reached from the key path only at the root. goBack chooses between finishing and opening
        // the main screen, and the default handling then finishes the activity.
        goBack();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Any pause ends this screen, including opening the password screen, the browser chooser's
        // targets or the uninstall prompt. Returning to settings therefore always builds a new
        // instance.
        if (progress != null && progress.isShowing())
            progress.dismiss();
        finish();
        super.onPause();
    }

    /**
     * Calls dismiss whether or not progress is showing; several message codes rely on this to end
     * any pending spinner.
     */
    private void hideProgress() {
        progress.dismiss();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 50) { // 진행 표시 숨김
            hideProgress();
        } else if (msg.what == 513) { // 오류 메시지 표시
            hideProgress();
            // Every 513 sent in this class carries the server's message, an empty string, or the
            // network-error text. An empty string produces an empty toast.
            xkUtil.ShowToast(msg.obj.toString());

        } else if (msg.what == 201) { // Email 정보 변경화면 (ViewFlipper)
            hideProgress();
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Activity_Setting.this, R.anim.anim_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Activity_Setting.this, R.anim.anim_left_out));
            // The left animations slide forward from page 0 to the appended email layout; backward
            // moves use the right animations.
            viewFlipper.showNext();

            if (emailModifyView.getTag().toString().equalsIgnoreCase("Email"))
                titleView.setText(R.string.Setting_Email_Title);

        } else if (msg.what == 202) { // Email 정보 변경 취소시 (ViewFlipper)
            hideProgress();
            if (viewFlipper.getDisplayedChild() > 0) {  // 이전화면 돌아가기 (ViewFlipper)
                // Same capture, showPrevious and remove sequence as goBack, so a cancelled email
                // page is discarded and the next tap builds a fresh one.
                int nextChild = viewFlipper.getDisplayedChild();

                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Activity_Setting.this, R.anim.anim_right_in));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Activity_Setting.this, R.anim.anim_right_out));
                viewFlipper.showPrevious();
                viewFlipper.removeViewAt(nextChild);
            }
            if (viewFlipper.getDisplayedChild() == 0) {
                titleView.setText(R.string.Main_Btn_Setting);
            }
        } else if (msg.what == 203) { // 진행 표시
            progress.show();
        } else if (msg.what == 204) {
            hideProgress();
        } else if (msg.what == 205) { // Email 변경 성공
            hideProgress();
            xkMan.ShowToast(getString(R.string.Setting_Email_Modify_Success));
            // goBack pops the email page after a successful change. If no subpage is showing, it
            // leaves the screen instead.
            goBack();
        } else if (msg.what == 206) { // Email 변경 실패
            hideProgress();
            xkMan.ShowToast(getString(R.string.Setting_Email_Modify_Fail));
        }
    }
}
