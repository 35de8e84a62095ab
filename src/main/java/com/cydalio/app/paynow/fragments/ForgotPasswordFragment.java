/*
 * Runs the password reset in two steps: the server is asked to send a one-time code, then that
 * code is posted with a new password. The number saved in preferences fills the phone field, and
 * on a fresh view it triggers the first code request at once. Both requests go through Ion behind
 * a progress dialog. Each callback passes a non-null reply to a parse method that reads the
 * boolean status and shows the server's message. A successful change stores the returned session
 * token and a verified flag, then replaces the host activity with MainActivity.
 */
package com.cydalio.app.paynow.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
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

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private TextView forgot_password;
    private Button request_otp;
    private Button change_password;
    private TextView new_to_text;
    private EditText phone;
    private EditText otp;
    private EditText newPassword;
    private EditText verifyPassword;
    private final int RC_SIGN_IN = 9001;
    private final String TAG = "ForgotPasswordFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        // Asking for a code needs only a phone field of at least ten characters. The request
        // itself names the account by the stored token and user id, not by the typed number.
        request_otp = (Button) v.findViewById(R.id.request_otp);
        request_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMobileValid()) {
                    callGetOtpApi();
                }
            }
        });

        // The verify_otp button here submits the password change, and isOtpPasswordValid must pass
        // before any request is made.
        change_password = (Button) v.findViewById(R.id.verify_otp);
        change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOtpPasswordValid()) {
                    callUpdatePasswordApi();
                }
            }
        });

        phone = (EditText) v.findViewById(R.id.mobile_signin);
        otp = (EditText) v.findViewById(R.id.enter_otp);
        newPassword = (EditText) v.findViewById(R.id.password_new);
        verifyPassword = (EditText) v.findViewById(R.id.password_verify);

        verifyPassword = (EditText) v.findViewById(R.id.password_verify);

        // An unsaved number reads back as the given default "", which leaves the field blank and
        // skips the automatic request.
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
        // Relabelled before the request is made, so the button reads as a resend from the first
        // attempt on, whether or not the request succeeds.
        request_otp.setText(getString(R.string.re_request_otp));
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Requesting OTP..");
        progressDialog.show();
        String userToken = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.SESSION_TOKEN","");
        // An empty stored token becomes null, so the body's token property is sent as JSON null
        // rather than as an empty string.
        if (userToken.isEmpty()) {
            userToken = null;
        }
        final String userId = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.USER_ID","");
        // The body identifies the account by token and user id only; the phone field's text is not
        // sent.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Const.Params.TOKEN, userToken);
        jsonObject.addProperty(Const.Params.USER_ID, userId);
        jsonObject.addProperty("type", "android");

        Ion.with(getActivity()).load(EndPoints.sendOtpUrl).setHeader("Authorization", "Bearer " + userToken).setJsonObjectBody(jsonObject).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The dialog is dismissed on every outcome. A network or parse failure leaves
                // result null, and the failure is shown.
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

    private void callUpdatePasswordApi() {
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Verifying OTP..");
        progressDialog.show();
        // Phone and country code are read from preferences, not from the phone field, so the reset
        // targets the number saved earlier even if the field was edited.
        String mobileNumber = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.PHONE_NUMBER", "");
        String countryCodeText = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.COUNTRY_CODE","");
        // Keeps digits only, so a stored "+44" is sent as "44".
        countryCodeText = countryCodeText.replaceAll("[^0-9]", "");

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Const.Params.PHONE,mobileNumber);
        jsonObject.addProperty(Const.Params.COUNTRY_CODE,countryCodeText);
        // Code and password go out as typed. isOtpPasswordValid has already required both, plus a
        // matching confirmation.
        jsonObject.addProperty(Const.Params.OTP_CODE,otp.getText().toString());
        jsonObject.addProperty(Const.Params.NEW_PASSWORD,newPassword.getText().toString());
        jsonObject.addProperty("type", "android");

        // Unlike the code request, this call sets no Authorization header; the body's phone,
        // country code and code identify the account.
        Ion.with(getActivity()).load(EndPoints.changePasswordUrl).setJsonObjectBody(jsonObject).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                progressDialog.dismiss();
                if (!isAdded())
                    return;
                if (result != null) {
                    parseChangePasswordResponse(result);
                } else {
                    Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void parseSendOtpResponse(JsonObject result) {
        try {
            // The Gson reply is reparsed as org.json through its text form. getBoolean throws
            // JSONException when the status key is missing or not a boolean; that is caught below,
            // and then no message appears.
            JSONObject mainObject = new JSONObject(result.toString());
            // Either way the user sees the server's own message, and optString gives an empty
            // string when it is absent.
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

    private void parseChangePasswordResponse(JsonObject result) {
        try {
            JSONObject mainObject = new JSONObject(result.toString());
            // This is read before the status. A failure reply may come without this object.
            JSONObject responseObject = mainObject.optJSONObject(Const.Params.RESPONSE);

            // The status message is logged before the branch, so it is recorded for both outcomes.
            Log.i(TAG,mainObject.optString(Const.Params.STATUS_MESSAGE));

            if (mainObject.getBoolean(Const.Params.STATUS_CODE)){
                Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();
                // On success the flag is stored as the string "1". The returned token then
                // overwrites the saved session token, which later requests such as callGetOtpApi
                // read, before the screen is left.
                SharedPreferencesUtils.setParam(getActivity(), "is_mobile_verified", "1");
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.SESSION_TOKEN", responseObject.optString(Const.Params.TOKEN));
                gotoDisplayActivity();
            }
            else {
                Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Starts MainActivity and finishes the host activity, so Back does not lead to this screen.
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
     * Only presence and length are checked, in that order. An empty field and, say, a
     * nine-character entry each get their own toast and false, while ten or more characters pass.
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
     * Checks stop at the first failure, so only one toast shows: code, new password, confirmation,
     * then an exact comparison of the two passwords. compareTo returns 0 only for identical
     * strings, so "Abc1" against "abc1" fails.
     */
    private boolean isOtpPasswordValid() {
        boolean valid = false;
        if (otp.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_otp, Toast.LENGTH_LONG).show();
        } else if (newPassword.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.new_password, Toast.LENGTH_LONG).show();
        } else if (verifyPassword.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.verify_password, Toast.LENGTH_LONG).show();
        } else if (newPassword.getText().toString().compareTo(verifyPassword.getText().toString()) != 0) {
            Toast.makeText(getActivity(), R.string.password_confirmation_error, Toast.LENGTH_LONG).show();
        } else {
            valid = true;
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
