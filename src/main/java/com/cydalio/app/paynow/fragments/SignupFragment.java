/*
 * Collects a sign-up form, checks it locally, sends it as JSON to the register endpoint through
 * Ion, and on success replaces itself with SigninFragment in R.id.LoginContainer. onCreateView
 * binds the views and wires the two buttons. The create-account click runs isValid and then
 * callRegisterApi, whose callback either moves to sign-in or shows the server's error text. The
 * EditText and picker fields are assigned only in onCreateView, so isValid and callRegisterApi
 * must run after the view exists.
 */
package com.cydalio.app.paynow.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupFragment extends Fragment implements View.OnClickListener {
    final String TAG = "SignupFragment";
    private Button signUp, SignIn;
    CountryCodePicker ccp;
    private EditText password, email, fistname, city, state, country, zipcode, lastname, phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_signup, container, false);
        SignIn = (Button) v.findViewById(R.id.signIn_button_create);
        // The sign-in link replaces this fragment directly; addToBackStack is not called, so Back
        // does not return to the form.
        SignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create new fragment and transaction
                SigninFragment newFragment = new SigninFragment();

                FragmentTransaction transaction = SignupFragment.this.getFragmentManager().beginTransaction();

                //  replacing the items
                transaction.replace(R.id.LoginContainer, newFragment);

                // Commit the transaction
                transaction.commit();

            }
        });
        signUp = (Button) v.findViewById(R.id.create_account);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent only when every check in isValid passes; otherwise the first
                // failing field's toast is the only feedback.
                if (isValid()) {


                    callRegisterApi();
                }
            }
        });
        email = (EditText) v.findViewById(R.id.email_signup);
        password = (EditText) v.findViewById(R.id.password_signup);
        fistname = (EditText) v.findViewById(R.id.fist_name_signup);
        lastname = (EditText) v.findViewById(R.id.last_name_signup);
        phone = (EditText) v.findViewById(R.id.number_signup);
        ccp = (CountryCodePicker) v.findViewById(R.id.ccp);
        return v;
    }

    /**
     * Reads the current field text when called, so edits made while the dialog is showing are not
     * sent.
     */
    private void callRegisterApi() {

        // The dialog stays up until the Ion callback runs, whether the request succeeds or fails.
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Registering..");
        progressDialog.show();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Const.Params.EMAIL, email.getText().toString());
        jsonObject.addProperty(Const.Params.PASSWORD, password.getText().toString());
        jsonObject.addProperty(Const.Params.FIRST_NAME, fistname.getText().toString());
        jsonObject.addProperty(Const.Params.LAST_NAME, lastname.getText().toString());
        jsonObject.addProperty(Const.Params.PHONE, phone.getText().toString());
        // The country code from the picker is sent as its own property, and the phone text is sent
        // exactly as typed.
        jsonObject.addProperty(Const.Params.COUNTRY_CODE, ccp.getSelectedCountryCode());

        // The address is sent as an empty object
        JsonObject addressObj=new JsonObject();
        jsonObject.add("address",addressObj);

        Ion.with(getActivity())
                .load(EndPoints.registerUrl)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Dismissing before the isAdded check means the dialog closes even when
                        // the fragment has already left its activity.
                        progressDialog.dismiss();
                        // Once rotated away or left, this fragment has no activity to show the reply in
                        if (!isAdded())
                            return;
                        // A null result means the request failed, which is shown.
                        if (result != null) {
                            try {
                                JSONObject mainObject = new JSONObject(result.toString());
                                // getBoolean throws JSONException when the status key is missing
                                // or not a boolean; the catch below only prints it, so no toast
                                // appears.
                                if(mainObject.getBoolean(Const.Params.STATUS_CODE)){
                                    Toast.makeText(getActivity(),mainObject.optString(Const.Params.STATUS_MESSAGE),Toast.LENGTH_LONG).show();

                                    // Success leads to the same navigation as the sign-in link, so
                                    // the user can sign in with the new account.
                                    FragmentManager fragmentManager= getFragmentManager();
                                    FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction();

                                    //  Fragment transaction to replace the first Fragment
                                    SigninFragment fragment = new SigninFragment();

                                    fragmentTransaction.replace(R.id.LoginContainer, fragment);

                                    // Commit the transaction
                                    fragmentTransaction.commit();

                                }else{
                                    // The error toast is the status message followed by one line
                                    // per value under "data". For example, message "Invalid" with
                                    // data {"email":"taken"} gives "Invalid\ntaken", and lines
                                    // follow the order of keys().
                                    JSONObject responseObject = mainObject.optJSONObject("data");

                                    String message ="";
                                    message += mainObject.optString(Const.Params.STATUS_MESSAGE);

                                    if (responseObject != null) {
                                        Iterator<String> keys = responseObject.keys();
                                        while( keys.hasNext() ){
                                            String key = keys.next();
                                            message +="\n"+responseObject.get(key);
                                        }
                                    }
                                    Toast.makeText(getActivity(),message,Toast.LENGTH_LONG).show();
                                    // The raw data value is logged as well, for debugging.
                                    Log.i(TAG,mainObject.optString(Const.Params.DATA));


                                }


                            } catch (JSONException e1) {
                                // Parse failures reach the log only; the dialog is already gone,
                                // and the form stays as it was.
                                e1.printStackTrace();
                            }

                        } else {
                            // A null result covers both network failures and replies that could
                            // not be parsed as a JSON object.
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Checks run in a fixed order: first name, last name, email present, email pattern, password
     * present, then password length. Only the first failure is reported. Text is not trimmed, so a
     * single space counts as filled in. A 7-character password passes the empty check and stops at
     * password_length.
     */
    private boolean isValid() {
        if (fistname.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_first_name, Toast.LENGTH_LONG).show();
            return false;
        } else if (lastname.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_last_name, Toast.LENGTH_LONG).show();
            return false;

        } else if (email.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_email, Toast.LENGTH_LONG).show();
            return false;


        } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
            Toast.makeText(getActivity(), R.string.enter_valid_email, Toast.LENGTH_LONG).show();
            return false;

        } else if (password.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_password, Toast.LENGTH_LONG).show();
            return false;
        } else if (password.getText().toString().length() < 8) {
            Toast.makeText(getActivity(), R.string.password_length, Toast.LENGTH_LONG).show();
            return false;
        }
        else {
            return true;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }

    }
}
