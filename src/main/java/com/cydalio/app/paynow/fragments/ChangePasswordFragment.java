/*
 * Lets a user set a new password with a one-time code sent to their phone. The view is filled with
 * the stored phone number, and on a first creation a code request starts at once; the request
 * button repeats it after a length check. The change button checks the code and both password
 * fields, then posts the stored phone and country code together with the code and the new
 * password. Both requests show a loading dialog and go through Ion. Their replies are turned into
 * toasts, and a successful change stores the new session token and the verified flag, then
 * replaces the activity with MainActivity.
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

public class ChangePasswordFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    private final int RC_SIGN_IN = 9001;
    private final String TAG = "ChangePasswordFragment";
    private Button request_otp, change_password;
    private TextView forgot_password, new_to_text;
    private EditText newPassword, verifyPassword, phone, otp;

    public ChangePasswordFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_change_password,
                container, false);

        // Each button checks its inputs before sending its request, so an invalid field shows a
        // toast and sends nothing.
        request_otp = (Button) v.findViewById(R.id.request_otp);
        request_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMobileValid()) {
                    callGetOtpApi();
                }
            }
        });
        // The verify_otp button checks the code and sets the new password in one request.
        change_password = (Button) v.findViewById(R.id.verify_otp);
        change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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


        //If a phone number is already saved, autofill it and request an OTP
        String mobileNumber = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.PHONE_NUMBER", "");
        phone.setText(mobileNumber);
        // This runs when the view is first created while a number is stored; a view recreated
        // after a rotation keeps the code already sent. It skips isMobileValid, so a stored number
        // shorter than 10 characters still triggers a request.
        if(!mobileNumber.isEmpty() && savedInstanceState == null) callGetOtpApi();


        return v;
    }

    private void callGetOtpApi() {
        // Relabels the button so that later taps read as a repeat request.
        request_otp.setText(getString(R.string.re_request_otp));
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Requesting OTP..");
        progressDialog.show();

        String userToken = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.SESSION_TOKEN", "");
        // An empty stored token becomes null, so the body's token property is sent as JSON null
        // and the header ends in "null".
        if (userToken.isEmpty()) userToken = null;

        // The user id is sent as stored, which is an empty string when none is saved.
        String userId = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.USER_ID", "");

        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty(Const.Params.TOKEN, userToken);
        jsonParams.addProperty(Const.Params.USER_ID, userId);
        jsonParams.addProperty("type", "android");


        Ion.with(getActivity())
                .load(EndPoints.sendOtpUrl)
                .setHeader("Authorization", "Bearer " + userToken)
                .setJsonObjectBody(jsonParams)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The dialog is closed on success and on failure alike. A null result, as
                        // on a network error, shows the failure.
                        progressDialog.dismiss();
                        // Once rotated away or left, this fragment has no activity to show the reply in
                        if (!isAdded()) return;
                        if (result != null)
                            parseSendOtpResponse(result);
                        else
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                });

    }

    private void callUpdatePasswordApi() {
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Verifying OTP..");
        progressDialog.show();


        // The phone number comes from storage, so whatever is typed in the phone field is not sent
        // with the change.
        String mobileNumber = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.PHONE_NUMBER", "");
        String countryCodeText = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.COUNTRY_CODE", "");
        // Keeps digits only, so a stored "+91" is sent as "91".
        countryCodeText = countryCodeText.replaceAll("[^0-9]", "");

        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty(Const.Params.PHONE, mobileNumber);
        jsonParams.addProperty(Const.Params.COUNTRY_CODE, countryCodeText);
        jsonParams.addProperty(Const.Params.OTP_CODE, otp.getText().toString());
        jsonParams.addProperty(Const.Params.NEW_PASSWORD, newPassword.getText().toString());
        jsonParams.addProperty("type", "android");

        // Unlike the code request, this call sends no Authorization header.
        Ion.with(getActivity())
                .load(EndPoints.changePasswordUrl)
                .setJsonObjectBody(jsonParams)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        // As in the code request, a reply that arrives after the fragment is
                        // detached is dropped before any toast or navigation.
                        if (!isAdded()) return;
                        if (result != null)
                            parseChangePasswordResponse(result);
                        else
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void parseSendOtpResponse(JsonObject result) {
        try {
            // Converts the Gson object to org.json so that getBoolean can read the status. A
            // missing or non-boolean status throws JSONException, which is only printed, so no
            // toast appears.
            JSONObject mainObject = new JSONObject(result.toString());
            if (mainObject.getBoolean(Const.Params.STATUS_CODE)) {
                // Both branches show the server's message text. optString gives an empty string
                // when the message is absent.
                Toast.makeText(getActivity(), mainObject.optString(Const.Params.STATUS_MESSAGE),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), mainObject.optString(Const.Params.STATUS_MESSAGE),
                        Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void parseChangePasswordResponse(JsonObject result) {
        try {
            JSONObject mainObject = new JSONObject(result.toString());
            // The RESPONSE object holds the new token; a failure reply may come without it.
            JSONObject responseObject = mainObject.optJSONObject(Const.Params.RESPONSE);

            Log.i(TAG, mainObject.optString(Const.Params.STATUS_MESSAGE));
            if (mainObject.getBoolean(Const.Params.STATUS_CODE)) {
                Toast.makeText(getActivity(), mainObject.optString(Const.Params.STATUS_MESSAGE),
                        Toast.LENGTH_LONG).show();
                // On success the number is marked verified and the stored session token is
                // replaced by the one in the reply, before the screen is left.
                SharedPreferencesUtils.setParam(getActivity(), "is_mobile_verified", "1");
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.SESSION_TOKEN", responseObject.optString(Const.Params.TOKEN));
                gotoDisplayActivity();
            } else {
                Toast.makeText(getActivity(), mainObject.optString(Const.Params.STATUS_MESSAGE),
                        Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void gotoDisplayActivity() {
        Intent displayIntent = new Intent(getActivity(), MainActivity.class);
        startActivity(displayIntent);
        // Finishing the host activity takes this screen off the back stack, so Back does not
        // return to the reset form.
        getActivity().finish();
    }

    /**
     * Rejects an empty field and any entry shorter than 10 characters; "98765", for example, shows
     * enter_valid_phone. Entries of 10 or more characters pass with no digit check.
     */
    private boolean isMobileValid() {
        boolean status = false;
        if (phone.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_phone,
                    Toast.LENGTH_LONG).show();
        } else if (phone.getText().toString().length() < 10) {
            Toast.makeText(getActivity(), R.string.enter_valid_phone,
                    Toast.LENGTH_LONG).show();
        } else {
            status = true;
        }
        return status;
    }

    /**
     * Checks the code, then the new password, then the confirmation, then that the two passwords
     * match, and toasts only the first problem. compareTo returns 0 only for identical strings, so
     * "abc" and "abc " count as different.
     */
    private boolean isOtpPasswordValid() {
        boolean status = false;
        if (otp.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_otp,
                    Toast.LENGTH_LONG).show();
        } else if (newPassword.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.new_password,
                    Toast.LENGTH_LONG).show();
        } else if (verifyPassword.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.verify_password,
                    Toast.LENGTH_LONG).show();
        } else if (newPassword.getText().toString().compareTo(verifyPassword.getText().toString()) != 0) {
            Toast.makeText(getActivity(), R.string.password_confirmation_error,
                    Toast.LENGTH_LONG).show();
        } else {
            status = true;
        }
        return status;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
