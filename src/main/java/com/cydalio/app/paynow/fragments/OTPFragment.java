/*
 * Verifies the account's phone number with a one-time code: the server is asked to send a code,
 * then the code the user types is posted back. On a fresh view with a stored number the first
 * request goes out by itself, which is how the flow continues after MobileNumberFragment saves a
 * number. Both calls send the stored session token and user id and show a progress dialog until
 * the reply. A non-null reply goes to a parser that reads the boolean status and shows the
 * server's message. Verification records its outcome in the is_mobile_verified preference and, on
 * success, replaces the host activity with MainActivity.
 */
package com.cydalio.app.paynow.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.activities.MainActivity;
import com.cydalio.app.paynow.networking.EndPoints;
import com.cydalio.app.paynow.utils.Const;
import com.cydalio.app.paynow.utils.HelperMethods;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPFragment extends Fragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private TextView forgot_password;
    private Button request_otp;
    private Button verify_otp;
    private TextView new_to_text;
    private EditText phone;
    private EditText otp;
    private final int RC_SIGN_IN = 9001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_otp_verification, container, false);

        // A resend needs the phone field to pass the length check, although the request names the
        // account by stored token and user id.
        request_otp = (Button) v.findViewById(R.id.request_otp);
        request_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMobileValid()) {
                    callGetOtpApi();
                }
            }
        });

        // Verification needs only a non-empty code; its format is left to the server.
        verify_otp = (Button) v.findViewById(R.id.verify_otp);
        verify_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOtpValid()) {
                    callVerifyOtpApi();
                }
            }
        });

        phone = (EditText) v.findViewById(R.id.mobile_signin);
        otp = (EditText) v.findViewById(R.id.enter_otp);


        // This is the number MobileNumberFragment stores after a successful update, so arriving
        // from there triggers the automatic request below.
        String mobileNumber = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.PHONE_NUMBER","");

        phone.setText(mobileNumber);
        // A stored number means an OTP can be requested right away; a view recreated after a
        // rotation keeps the code already sent
        if (!mobileNumber.isEmpty() && savedInstanceState == null){
            callGetOtpApi();
        }
        return v;
    }

    private void callGetOtpApi() {
        // Relabelled on each request, including the automatic one, so the button reads as a resend
        // from the first view.
        request_otp.setText(getString(R.string.re_request_otp));
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Requesting OTP..");
        progressDialog.show();
        String userToken = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.SESSION_TOKEN","");
        // An empty token becomes null, so the token property is sent as JSON null rather than as
        // an empty string.
        if (userToken.isEmpty()) {
            userToken = null;
        }
        final String userId = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.USER_ID","");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Const.Params.TOKEN, userToken);
        jsonObject.addProperty(Const.Params.USER_ID, userId);
        jsonObject.addProperty("type", "android");

        Ion.with(getActivity()).load(EndPoints.sendOtpUrl).setHeader("Authorization", "Bearer " + userToken).setJsonObjectBody(jsonObject).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The dialog is dismissed on every outcome. A failed request leaves result null,
                // and the failure is shown.
                progressDialog.dismiss();
                // Once rotated away or left, this fragment has no activity to show the reply in
                if (!isAdded())
                    return;
                if (result != null) {
                    parseSendOtpResponse(result);
                } else {
                    Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void callVerifyOtpApi() {
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Verifying OTP..");
        progressDialog.show();
        String userToken = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.SESSION_TOKEN","");
        if (userToken.isEmpty()) {
            userToken = null;
        }
        final String userId = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.USER_ID","");
        // The verify body repeats the token and user id of the code request and adds the typed
        // code.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Const.Params.TOKEN, userToken);
        jsonObject.addProperty(Const.Params.USER_ID, userId);
        jsonObject.addProperty(Const.Params.OTP_CODE,otp.getText().toString());
        jsonObject.addProperty("type", "android");

        // Same callback shape as the code request: the dialog is dismissed before the isAdded
        // check, and a null result shows the generic failure.
        Ion.with(getActivity()).load(EndPoints.verifyOtpUrl).setHeader("Authorization", "Bearer " + userToken).setJsonObjectBody(jsonObject).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                progressDialog.dismiss();
                if (!isAdded())
                    return;
                if (result != null) {
                    parseVerifyOtpResponse(result);
                } else {
                    Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void parseSendOtpResponse(JsonObject result) {
        try {
            // getBoolean throws JSONException when the status key is missing or not a boolean. The
            // catch prints it and the user sees nothing.
            JSONObject mainObject = new JSONObject(result.toString());
            // Both outcomes show the server's own message, so success and refusal differ only in
            // its wording.
            if (mainObject.getBoolean(Const.Params.STATUS_CODE)){
                Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void parseVerifyOtpResponse(JsonObject result) {
        try {
            JSONObject mainObject = new JSONObject(result.toString());
            if (mainObject.getBoolean(Const.Params.STATUS_CODE)){
                Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();
                // The flag is stored as "1" before leaving for MainActivity.
                SharedPreferencesUtils.setParam(getActivity(), "is_mobile_verified", "1");
                gotoDisplayActivity();
            }
            else {
                Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();
                // A refusal writes "0", so a wrong code overwrites an earlier success; an
                // unreadable reply leaves the flag as it was.
                SharedPreferencesUtils.setParam(getActivity(), "is_mobile_verified", "0");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Starts MainActivity and finishes the host activity, ending the login flow.
     */
    private void gotoDisplayActivity() {
        Intent intent = new Intent(getActivity(),MainActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Empty input and input under ten characters each get their own toast and false; ten or more
     * characters pass.
     */
    private boolean isMobileValid() {
        boolean valid = false;
        if (phone.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_phone, Toast.LENGTH_LONG).show();
        } else if (phone.getText().toString().length() < 10) {
            Toast.makeText(getActivity(), R.string.enter_valid_phone, Toast.LENGTH_LONG).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Returns false with a prompt only when the code field is empty.
     */
    private boolean isOtpValid() {
        boolean valid = true;
        if (otp.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_otp, Toast.LENGTH_LONG).show();
            valid = false;
        }

        return valid;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
