/*
 * Lets the user submit a phone number with a country chosen in the picker, saves the number the
 * server accepts, and hands over to OTPFragment for verification. The phone field starts from the
 * number saved in preferences. A valid tap posts the country code and number with the session
 * token. On success the parser stores the returned phone and country code, then swaps OTPFragment
 * into the login container, which reads that stored number and requests a code itself. A refusal
 * shows the phone-specific error from the reply when there is one, else the general status
 * message.
 */
package com.cydalio.app.paynow.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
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
import com.hbb20.CountryCodePicker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.activities.MainActivity;
import com.cydalio.app.paynow.networking.EndPoints;
import com.cydalio.app.paynow.utils.Const;
import com.cydalio.app.paynow.utils.HelperMethods;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;

import org.json.JSONObject;

public class MobileNumberFragment extends Fragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private TextView forgot_password;
    private Button verify_otp;
    private Button btn_proceed;
    private TextView new_to_text;
    private EditText phone;
    private EditText otp;
    private final int RC_SIGN_IN = 9001;
    private final String TAG = "MobileNumberFragment";
    CountryCodePicker ccp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mobile_number, container, false);
        // The country code sent comes from this picker, while the one saved afterward comes from
        // the server's reply.
        ccp = (CountryCodePicker) v.findViewById(R.id.ccp);
        btn_proceed = (Button) v.findViewById(R.id.btn_proceed);
        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless the field passes the local length check.
                if (isMobileValid()) {
                    callUpdateMobileApi();
                }


            }
        });

        phone = (EditText) v.findViewById(R.id.mobile_signin);
        otp = (EditText) v.findViewById(R.id.enter_otp);

        // Prefilled from the saved number. Unlike the OTP screens, nothing is requested until the
        // user taps proceed.
        String mobileNumber = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.PHONE_NUMBER","");

        phone.setText(mobileNumber);
        return v;
    }



    private void callUpdateMobileApi() {
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Updating mobile number..");
        progressDialog.show();
        String userToken = (String) SharedPreferencesUtils.getParam(getActivity(),"com.provenlogic.SESSION_TOKEN","");
        if (userToken.isEmpty()) {
            userToken = null;
        }
        // The body carries the picker's code and the typed number; the session token travels only
        // in the Authorization header.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Const.Params.COUNTRY_CODE, ccp.getSelectedCountryCode());
        jsonObject.addProperty(Const.Params.PHONE, phone.getText().toString());
        jsonObject.addProperty("type", "android");

        Ion.with(getActivity()).load(EndPoints.updateProfileUrl).setHeader("Authorization", "Bearer " + userToken).setJsonObjectBody(jsonObject).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Dismissed on every outcome. A failed request gives a null result, shown as a failure.
                progressDialog.dismiss();
                // Once rotated away or left, this fragment has no activity to show the reply in
                if (!isAdded())
                    return;
                if (result != null) {
                    parseUpdateMobileResponse(result);
                } else {
                    Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }



    private void parseUpdateMobileResponse(JsonObject result) {
        try {
            // The raw reply is logged first, so it is visible even if parsing below fails.
            Log.i(TAG,result.toString());
            JSONObject mainObject = new JSONObject(result.toString());

            if (mainObject.getBoolean(Const.Params.STATUS_CODE)){
                // On success the user record sits under data.user. Its phone and country code are
                // saved, and ForgotPasswordFragment and OTPFragment read them from there.
                JSONObject responseObject = mainObject.optJSONObject("data")
                        .optJSONObject("user");
                Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();
                SharedPreferencesUtils.setParam(getActivity(),"com.provenlogic.PHONE_NUMBER",
                        responseObject.optString(Const.Params.PHONE));
                SharedPreferencesUtils.setParam(getActivity(),"com.provenlogic.COUNTRY_CODE",
                        responseObject.optString(Const.Params.COUNTRY_CODE));

                // Continue with OTP verification of the updated number
                OTPFragment newFragment = new OTPFragment();

                // Replacing this fragment in LoginContainer shows OTPFragment. Its first view
                // finds the stored number and requests a code without a tap, provided the reply
                // carried a phone.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.LoginContainer, newFragment);
                transaction.commit();
            }
            else {
                // A refusal may carry a field message under data.phone. If data is absent the
                // chained call throws, the catch prints it, and mobileMsg stays empty.
                String mobileMsg = "";
                try{
                    mobileMsg = mainObject.optJSONObject(Const.Params.DATA).optString(Const.Params.PHONE);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                // The field message is preferred; otherwise the general status message is shown.
                if(mobileMsg.isEmpty()){
                    Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getActivity(),mobileMsg,Toast.LENGTH_LONG).show();
                }

            }

        } catch (Exception e1) {
            // Any other exception, such as a missing or non-boolean status key, is only printed,
            // and no toast appears.
            e1.printStackTrace();
        }
    }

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
