/*
 * Shows the stored profile (names, email, phone and country code) for editing and posts the first
 * and last names to the profile endpoint. onCreateView fills the fields from shared preferences.
 * The update button runs isValid and then callUpdatProfileApi. Its reply is parsed to toast the
 * server message and, on success, to store the names the server sent back. The email is validated
 * but, like the phone, it is not sent.
 */
package com.cydalio.app.paynow.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.networking.EndPoints;
import com.cydalio.app.paynow.utils.Const;
import com.cydalio.app.paynow.utils.HelperMethods;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;

import org.json.JSONObject;

public class EditProfileFragment extends Fragment implements View.OnClickListener {
    final String TAG = "EditProfileFragment";
    CountryCodePicker ccp;
    private Button btnUpdate;
    private EditText email, firstname, lastname, phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        btnUpdate = (Button) v.findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    callUpdatProfileApi();
                }
            }
        });
        email = (EditText) v.findViewById(R.id.email_signup);
        firstname = (EditText) v.findViewById(R.id.fist_name_signup);
        lastname = (EditText) v.findViewById(R.id.last_name_signup);
        phone = (EditText) v.findViewById(R.id.number_signup);
        ccp = (CountryCodePicker) v.findViewById(R.id.ccp);

        String mobileNumberText = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.PHONE_NUMBER", "");
        // The country code defaults to "91" when none is stored.
        String countryCode = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.COUNTRY_CODE", "91");
        String firstnameText = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.USER_FIRST_NAME", "");
        String lastnameText = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.USER_LAST_NAME", "");
        String emailText = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.EMAIL_ID", "");

        phone.setText(mobileNumberText);
        firstname.setText(firstnameText);
        lastname.setText(lastnameText);
        phone.setText(mobileNumberText);
        email.setText(emailText);
        // Strips everything but digits, so "+91" becomes 91 before the picker selects the matching
        // country.
        countryCode = countryCode.replaceAll("[^0-9]", "");
        ccp.setCountryForPhoneCode(Integer.parseInt(countryCode));


        return v;
    }

    /**
     * Checks the first name, the last name, that an email is present, and then the email's format
     * against the platform pattern, toasting only the first failure. The phone field is not
     * checked.
     */
    private boolean isValid() {
        boolean status = false;
        if (firstname.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_first_name,
                    Toast.LENGTH_LONG).show();
        } else if (lastname.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_last_name,
                    Toast.LENGTH_LONG).show();
        } else if (email.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_email,
                    Toast.LENGTH_LONG).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
            Toast.makeText(getActivity(), R.string.enter_valid_email,
                    Toast.LENGTH_LONG).show();
        } else {
            status = true;
        }
        return status;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    private void callUpdatProfileApi() {
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Updating profile..");
        progressDialog.show();

        String userToken = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.SESSION_TOKEN", "");
        // Only the Authorization header carries the token here. An empty stored token becomes
        // null, so the header ends in "null".
        if (userToken.isEmpty()) userToken = null;

        JsonObject jsonParams = new JsonObject();
        // Only the two names go into the body, so edits to the email or phone fields are not sent.
        jsonParams.addProperty(Const.Params.FIRST_NAME, firstname.getText().toString());
        jsonParams.addProperty(Const.Params.LAST_NAME, lastname.getText().toString());
        jsonParams.addProperty("type", "android");


        Ion.with(getActivity())
                .load(EndPoints.updateProfileUrl)
                .setHeader("Authorization", "Bearer " + userToken)
                .setJsonObjectBody(jsonParams)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The dialog closes on every outcome. A null result, as on a network
                        // error, shows the failure.
                        progressDialog.dismiss();
                        // Once rotated away or left, this fragment has no activity to show the reply in
                        if (!isAdded()) return;
                        if (result != null)
                            parseUpdateProfileResponse(result);
                        else
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                });

    }

    private void parseUpdateProfileResponse(JsonObject result) {
        try {
            JSONObject mainObject = new JSONObject(result.toString());
            // getBoolean throws when the status is missing. The broad catch below only prints
            // that, so nothing is shown or stored.
            if (mainObject.getBoolean(Const.Params.STATUS_CODE)) {

                // On success the names are read back from data.user in the reply, so storage holds
                // what the server returned rather than what was typed. A reply missing either
                // object also ends in the catch, and nothing is stored.
                JSONObject responseObject = mainObject.optJSONObject("data").optJSONObject("user");
                Toast.makeText(getActivity(), mainObject.optString(Const.Params.STATUS_MESSAGE),
                        Toast.LENGTH_LONG).show();
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.USER_FIRST_NAME", responseObject.optString(Const.Params.FIRST_NAME));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.USER_LAST_NAME", responseObject.optString(Const.Params.LAST_NAME));
            } else {
                Toast.makeText(getActivity(), mainObject.optString(Const.Params.STATUS_MESSAGE),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


}
