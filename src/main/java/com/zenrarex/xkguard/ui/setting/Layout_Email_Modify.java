/*
 * Settings page view for editing the parent e-mail: the constructor fills the field with the
 * stored address and signals the handler, and Save runs saveEmail. saveEmail checks the trimmed
 * text against emailPattern. If it passes, saveEmail posts a JSON body of Product, PhoneNumber and
 * a Manager object holding Email through Retrofit's enqueue, so the answer arrives in a callback
 * rather than on return. The address is written back to xkInfo only after the server answers with
 * result Success.
 */
package com.zenrarex.xkguard.ui.setting;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrarex.xk.commonlib.handler.xkHandler;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.retrofit.response.SetConfigResponse;
import com.zenrarex.xkguard.xkInfo;

import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings sub-page that changes the parent e-mail. It reports to Activity_Setting through the
 * handler: 201 shown, 202 back, 203/204 progress show/hide, 205 saved, 206 failed.
 */
public class Layout_Email_Modify extends LinearLayout implements View.OnClickListener {

    // Activity_Regist 와 같은 형식
    private final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    private xkHandler handler = null;
    private EditText emailInput = null;

    public Layout_Email_Modify(Activity activity, xkHandler handler) {
        super(activity);
        this.handler = handler;

        // Inflated against this layout with attachToRoot false, so the XML's layout params are
        // built for a LinearLayout; addView then attaches the view once.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_email_modify, this, false);
        addView(view);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        emailInput = (EditText) view.findViewById(R.id.edt_Email_Modify);
        // Pre-filled with the stored address, so saving without edits resends the same value.
        emailInput.setText(xkInfo.GetEmail());
        view.findViewById(R.id.btn_Email_Save).setOnClickListener(this);
        view.findViewById(R.id.btn_Email_Cancel).setOnClickListener(this);

        // Activity_Setting slides to this page once it has been added.
        this.handler.sendEmptyMessage(201);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_Email_Cancel) {
            handler.sendEmptyMessage(202);
        } else if (v.getId() == R.id.btn_Email_Save) {
            saveEmail(emailInput.getText().toString().trim());
        }
    }

    private void saveEmail(final String email) {
        // A malformed address is refused here and never sent.
        if (!emailPattern.matcher(email).matches()) {
            handler.sendEmptyMessage(206);
            return;
        }

        // Progress is shown only after validation, and each callback below sends 204 before its
        // result, so the indicator is hidden on every outcome of a sent request.
        handler.sendEmptyMessage(203);

        JsonObject json = new JsonObject();
        json.addProperty("Product", xkInfo.GetProduct());
        json.addProperty("PhoneNumber", xkInfo.GetCTelNum());

        JsonObject manager = new JsonObject();
        manager.addProperty("Email", email);
        json.add("Manager", manager);
        CheckoutRequest request = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
        request.requestConfigSet(RequestBody.create(MediaType.parse("text/plain"), new Gson().toJson(json))).enqueue(new Callback<SetConfigResponse>() {

            @Override
            public void onResponse(Call<SetConfigResponse> call, Response<SetConfigResponse> response) {
                handler.sendEmptyMessage(204);
                // An HTTP success and a body result of Success are both needed; any other answer
                // leaves xkInfo unchanged.
                if (response.isSuccessful() && response.body().getResult().equals("Success")) {
                    xkInfo.SetEmail(email);
                    handler.sendEmptyMessage(205);
                } else {
                    handler.sendEmptyMessage(206);
                }
            }

            @Override
            public void onFailure(Call<SetConfigResponse> call, Throwable t) {
                handler.sendEmptyMessage(204);
                handler.sendEmptyMessage(206);
            }
        });
    }
}
