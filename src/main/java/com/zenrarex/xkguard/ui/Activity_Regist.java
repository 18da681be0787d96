/*
 * Collects a child's carrier and phone number, a guardian's phone number and email, and the
 * consent choices. It validates them and posts them as JSON to the registration endpoint through
 * CheckoutMan's Retrofit client. The carrier list arrives in the launching intent's "Data" extra
 * and is shown as a ListView inside an xkSafeDialog; picking an item sets selectedTelecom and
 * closes the dialog. Network callbacks report through xkHandler with message 30 for success and
 * 513 for failure. handleMessage then hides the progress dialog and either moves on to
 * new-password setup in Activity_Password or shows the error text.
 */
package com.zenrarex.xkguard.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrarex.xk.commonlib.handler.OnHandlerMessage;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xk.commonlib.xkUtil;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.retrofit.response.RegisterResponse;
import com.zenrarex.xkguard.struct.TelecomInfo;
import com.zenrarex.xkguard.ui.dialog.xkSafeDialog;
import com.zenrarex.xkguard.xkInfo;

import java.util.ArrayList;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Activity_Regist extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener, OnHandlerMessage
{
    private Button  selectTelecomButton;
    private LinearLayout telecomLayout;

    //  List
    private ListItem_Telecom telecomAdapter = null;
    private ListView        telecomList     = null;

    private TextView        telecomText     = null;
    private EditText        parentPhoneInput   = null;
    private EditText        phoneInput      = null;
    private EditText        emailInput      = null;
    private Button          marketingButton = null;
    private Button          agreeButton     = null;

    private LinearLayout    agreeLayout     = null;
    private LinearLayout    marketingLayout = null;

    private ImageButton     detailButton    = null;
    private ImageButton     nextButton      = null;

    /**
     * Set only by onItemClick. btn_Next checks telecomText rather than this field before reading
     * its index.
     */
    private TelecomInfo     selectedTelecom = null;
    /**
     * Receives the registration result messages and passes them to handleMessage on this activity.
     */
    private xkHandler       handler         = new xkHandler(this);
    private xkProgress      progressDialog  = null;

    /**
     * Holds the open carrier dialog so that setTelecomExpanded can dismiss it; it is null when no
     * dialog is open.
     */
    private xkSafeDialog.Builder telecomDialog   = null;

    private final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Accepts "01", then one of 0, 1, 6, 7, 8 or 9, then 7 or 8 digits, which makes 10 or 11
     * digits with no separators. "01012345678" passes, and "010-1234-5678" fails on the hyphens.
     */
    private final Pattern phonePattern = Pattern.compile("^01[016789]\\d{7,8}$");

    /**
     * Limits the permission explanation to one showing per activity instance. It is set only when
     * the user presses OK.
     */
    private boolean phonePermissionRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);

        //
        //  안드로이드 O 에서는 화면 방향 제한 없음 / 그 외에는 세로모드
        //
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        handleIntentData(getIntent());
    }

    //
    //  Intent 핸들 처리하기
    //
    private void handleIntentData(Intent intent)
    {
        ArrayList<TelecomInfo> telecomData = intent.getParcelableArrayListExtra("Data");
        //
        //  한 번 꺼낸 데이터는 지우고 시작해야 함
        //
        intent.removeExtra("Data");


        // The carrier list view is created in code rather than found in the layout; it becomes the
        // body of the xkSafeDialog opened from btn_SelectTelecom.
        telecomList             = new ListView(this);

        telecomText             = (TextView)findViewById(R.id.tv_Telecom);
        phoneInput              = (EditText)findViewById(R.id.edt_cTelNum);
        parentPhoneInput        = (EditText)findViewById(R.id.edt_pTelNum);
        emailInput              = (EditText)findViewById(R.id.edt_pMail);
        agreeButton             = (Button)findViewById(R.id.btn_Agree);
        marketingButton         = (Button)findViewById(R.id.btn_marketing);
        detailButton            = (ImageButton)findViewById(R.id.btn_detail);
        nextButton              = (ImageButton)findViewById(R.id.btn_Next);
        telecomLayout           = (LinearLayout)findViewById(R.id.ll_Telecom);
        agreeLayout             = (LinearLayout)findViewById(R.id.ll_Agree);
        marketingLayout         = (LinearLayout)findViewById(R.id.ll_marketing);
        selectTelecomButton     = (Button)findViewById(R.id.btn_SelectTelecom);

        phoneInput.setOnClickListener(this);
        telecomLayout.setOnClickListener(this);
        agreeLayout.setOnClickListener(this);
        marketingLayout.setOnClickListener(this);
        marketingButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        selectTelecomButton.setOnClickListener(this);

        progressDialog = new xkProgress(this);

        telecomAdapter = new ListItem_Telecom(this, telecomData);
        telecomList.setAdapter(telecomAdapter);
        telecomList.setOnItemClickListener(this);

        //  스크롤바 항상 표시
        telecomList.setScrollbarFadingEnabled(false);

        //  부모 뷰가 리스트뷰의 터치 이벤트를 가로채지 않도록 ...
        telecomList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                view.getParent().requestDisallowInterceptTouchEvent(true);

                // Returning false leaves the event to the ListView itself, so scrolling and item
                // clicks still work.
                return false;
            }
        });

        // Runs during setup, so an already granted READ_PHONE_STATE fills in the number at once.
        prefillPhoneNumber();
    }

    @Override
    protected void onPause()
    {
        // An open progress dialog is dismissed whenever the screen pauses. A response that arrives
        // later still calls hide() on it in handleMessage.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.btn_SelectTelecom :
            {
                // A new dialog is built on each tap, and SetView hands it the same telecomList
                // every time.
                telecomDialog = new xkSafeDialog.Builder(this).
                        SetView(telecomList);

                telecomDialog.Show();
            }
            break;

            case R.id.btn_Next :
            {
                // The checks run in a fixed order: carrier, child phone, guardian phone, email,
                // then agreement. The first failure shows a toast, focuses the field where there
                // is one, and returns before any request is made.
                if(telecomText.getText().toString().trim().equalsIgnoreCase(""))
                {
                    xkUtil.ShowToast(this.getString(R.string.EmptyInputTelecom));
                    return;
                }

                if(phoneInput.getText().toString().trim().equalsIgnoreCase(""))
                {
                    xkUtil.ShowToast(this.getString(R.string.EmptyInputCTelNum));
                    phoneInput.requestFocus();
                    phoneInput.setFocusableInTouchMode(true);
                    return;
                }
                else if(!phonePattern.matcher(phoneInput.getText().toString()).matches())
                {
                        xkUtil.ShowToast(this.getString(R.string.IncorrectCTelNum));
                        phoneInput.requestFocus();
                        phoneInput.setFocusableInTouchMode(true);
                        return;
                }

                if(parentPhoneInput.getText().toString().trim().equalsIgnoreCase(""))
                {
                    xkUtil.ShowToast(this.getString(R.string.EmptyInputPTelNum));
                    parentPhoneInput.requestFocus();
                    parentPhoneInput.setFocusableInTouchMode(true);
                    return;
                }
                else if(!phonePattern.matcher(parentPhoneInput.getText().toString()).matches())
                {
                    xkUtil.ShowToast(this.getString(R.string.IncorrectPTelNum));
                    parentPhoneInput.requestFocus();
                    parentPhoneInput.setFocusableInTouchMode(true);
                    return;
                }

                if(emailInput.getText().toString().trim().equalsIgnoreCase(""))
                {
                    xkUtil.ShowToast(this.getString(R.string.EmptyInputPMail));
                    emailInput.requestFocus();
                    emailInput.setFocusableInTouchMode(true);
                    return;
                }
                else if(!emailPattern.matcher(emailInput.getText().toString()).matches())
                {
                    xkUtil.ShowToast(this.getString(R.string.IncorrectInputPMail));
                    emailInput.requestFocus();
                    emailInput.setFocusableInTouchMode(true);
                    return;
                }

                // agreeButton's selected state serves as the agreement checkbox. Marketing consent
                // is not required and only fills the Optin field.
                if(agreeButton.isSelected() == false)
                {
                    xkUtil.ShowToast(this.getString(R.string.EmptyCheckAgree));
                    return;
                }

                // Shown before the request and hidden in handleMessage for both outcomes.
                progressDialog.show();

                // Body shape: {"Carrier": index, "PhoneNumber": child, "Manager": {"PhoneNumber":
                // guardian, "Email": email, "Optin": "Y" or "N"}}. Gson serializes it, and it is
                // sent with the text/plain media type.
                JsonObject jsonObject = new JsonObject();

                jsonObject.addProperty("Carrier", selectedTelecom.GetIndex());
                jsonObject.addProperty("PhoneNumber", phoneInput.getText().toString());
                JsonObject manager = new JsonObject();
                manager.addProperty("PhoneNumber", parentPhoneInput.getText().toString());
                manager.addProperty("Email", emailInput.getText().toString());
                manager.addProperty("Optin", marketingButton.isSelected() ? "Y" : "N");
                jsonObject.add("Manager", manager);

                CheckoutMan.getRetrofit()
                        .create(CheckoutRequest.class)
                        .requestRegister(
                                RequestBody.create(
                                        MediaType.parse("text/plain"),
                                        new Gson().toJson(jsonObject)
                                )
                        ).enqueue(new Callback<RegisterResponse>()
                {
                    @Override
                    public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response)
                    {
                        // A 2xx reply with Result "Success" saves every field to xkInfo and posts
                        // 30. A 2xx reply with any other Result posts 513 with the server's
                        // message. A non-2xx reply posts 513 with an empty string, so its toast
                        // shows no text.
                        if (response.isSuccessful()) {
                            RegisterResponse res = response.body();
                            if (res.getResult().equals("Success")) {
                                // The product value is stored as its string form.
                                String product = String.valueOf(res.getProduct());
                                xkInfo.SetCarrier(selectedTelecom.GetIndex());
                                xkInfo.SetTelecom(selectedTelecom.GetTelecom());
                                String phoneNumber = phoneInput.getText().toString();
                                xkInfo.SetCTelNum(phoneNumber);
                                //  FCM 토픽 구독
                                FirebaseMessaging.getInstance().subscribeToTopic("xkguard-android-" + phoneNumber);
                                xkInfo.SetPTelNum(parentPhoneInput.getText().toString());
                                xkInfo.SetEmail(emailInput.getText().toString());
                                xkInfo.SetMarketing(marketingButton.isSelected());
                                xkInfo.SetProduct(product);
                                // The registration flag is written only after every other field
                                // has been saved.
                                xkInfo.SetUserInfoRegist(true);

                                // Outcomes go through the handler, so all UI work happens in
                                // handleMessage.
                                handler.sendEmptyMessage(30);
                            } else {
                                Message message = handler.obtainMessage();
                                message.what = 513;
                                message.obj = res.getMessage();
                                handler.sendMessage(message);
                            }
                        } else {
                            Message message = handler.obtainMessage();
                            message.what = 513;
                            message.obj = "";
                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onFailure(Call<RegisterResponse> call, Throwable t)
                    {
                        // Transport failures such as having no connection post 513 with the
                        // network-error string.
                        Message message = handler.obtainMessage();
                        message.what = 513;
                        message.obj = getString(R.string.Message_Network_Error);
                        handler.sendMessage(message);
                    }
                });
            }
            break;

            case R.id.btn_detail :
            {
                // Joins a bold heading and a body for the child, then the same for the parents,
                // into one spannable message.
                SpannableStringBuilder text = buildBoldText(getString(R.string.Regist_Detail_TChild));
                text.append(getString(R.string.Regist_Detail_Child));
                text.append(buildBoldText(getString(R.string.Regist_Detail_TParents)));
                text.append(getString(R.string.Regist_Detail_Parents));

                new xkSafeDialog.Builder(this).
                        SetMessage(text).
                        SetTextViewGravity(Gravity.LEFT).
                        SetPositiveButton(this.getString(R.string.Common_OK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).Show();

            }
            break;

            case R.id.ll_Telecom :
            {
                // Tapping the carrier row only flips its selected state; the list dialog itself
                // opens from btn_SelectTelecom.
                setTelecomExpanded(!telecomLayout.isSelected());
            }
            break;

            case R.id.ll_Agree :
            case R.id.btn_Agree :
            {
                toggleButtonSelection(agreeButton);
            }
            break;

            case R.id.ll_marketing :
            case R.id.btn_marketing :
            {
                toggleButtonSelection(marketingButton);
            }
            break;

            case R.id.edt_cTelNum:
                // Runtime permission requests exist only from Android M onward; on older versions,
                // tapping the field does nothing extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!phonePermissionRequested) {
                        SpannableStringBuilder text = buildBoldText(getString(R.string.PermissionNamePhoneState));
                        text.append("\n");
                        text.append(getString(R.string.PermissionDescPhoneState));
                        new xkSafeDialog.Builder(this).
                                SetMessage(text).
                                SetTextViewGravity(Gravity.LEFT).
                                SetPositiveButton(this.getString(R.string.Common_OK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                String[] permissions = new String[]{
                                                        Manifest.permission.READ_PHONE_STATE,
                                                };
                                                // Request code 10 is matched in
                                                // onRequestPermissionsResult, which prefills the
                                                // number when the permission is granted.
                                                ActivityCompat.requestPermissions(Activity_Regist.this, permissions, 10);
                                                phonePermissionRequested = true;
                                            }
                                        }).Show();
                    }
                }
                break;
        }
    }

    /**
     * Makes the whole given text bold. Because the span is exclusive at both ends, plain text
     * appended afterwards stays regular.
     */
    private SpannableStringBuilder buildBoldText(String text) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The adapter's item at the tapped position is the chosen carrier. Collapsing afterwards
        // also dismisses the open dialog.
        selectedTelecom = (TelecomInfo)adapterView.getItemAtPosition(position);
        telecomText.setText(selectedTelecom.GetTelecom());

        setTelecomExpanded(false);
    }

    /**
     * Expanding only marks the row selected; collapsing also dismisses and forgets any open
     * carrier dialog.
     */
    private void setTelecomExpanded(boolean expanded)
    {
        if(expanded)
        {
            telecomLayout.setSelected(true);
        }
        else
        {
            if(telecomDialog != null)
            {
                telecomDialog.Dismiss();
                telecomDialog = null;
            }

            telecomLayout.setSelected(false);
        }
    }

    private void toggleButtonSelection(Button btn)
    {
        // The agree and marketing buttons use their selected state as their checked state; this
        // flips it.
        if(btn.isSelected())
        {
            btn.setSelected(false);
        }
        else
        {
            btn.setSelected(true);
        }
    }

    @Override
    public void handleMessage(Message message)
    {
        //  등록 성공
        if(message.what == 30)
        {
            progressDialog.hide();

            Intent intent   = new Intent(this, Activity_Password.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("Password_Switch", 1000);

            startActivity(intent);
            finish();
        }
        //  등록 실패
        else if(message.what == 513)
        {
            progressDialog.hide();

            xkUtil.ShowToast(message.obj.toString());
        }
    }

    /**
     * Reads the SIM's line number only when READ_PHONE_STATE is already granted, and replaces the
     * first "+82" with "0". For example, "+821012345678" becomes "01012345678". A null number
     * leaves the field untouched, and any exception is only printed.
     */
    @SuppressLint("MissingPermission")
    private void prefillPhoneNumber() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String phoneNumber = tm.getLine1Number();
                    if (phoneNumber != null) {
                        phoneNumber = phoneNumber.replaceFirst("\\+82", "0");
                        phoneInput.setText(phoneNumber);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case 10:
                // A grant reruns prefillPhoneNumber; a denial leaves the field for the user to
                // type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prefillPhoneNumber();
                }
                break;
        }
    }
}
