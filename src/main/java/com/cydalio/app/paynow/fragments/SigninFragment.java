/*
 * Runs the sign-in screen, which offers three ways to get a session: phone and password, Facebook,
 * and Google. Phone sign-in validates the form and posts the credentials, and parseLoginResponse
 * stores the returned user fields in shared preferences. The Facebook callback and the Google
 * auth-code exchange both pass a token to callSocialLoginApi, whose reply parseSocialLoginResponse
 * stores the same way. Both parsers then call gotoDisplayActivity, which reads the stored phone
 * number and verification flag to choose phone entry, OTP entry or the main activity. Activity
 * results come in through onActivityResult, which forwards them to the Facebook callback manager
 * and handles the Google request code itself.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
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

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class SigninFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Created in onCreate and given every activity result in onActivityResult; without that
     * forwarding, the Facebook callback registered below would never fire.
     */
    private CallbackManager callbackManager;
    /**
     * Request code for the Google sign-in activity; onActivityResult matches on it to tell that
     * result apart from Facebook's.
     */
    private final int RC_SIGN_IN = 9001;
    private TextView new_to_text;
    private TextView forgot_password;
    private Button create_account;
    private Button login;
    /**
     * Rebuilt on every tap of the Google button, in GoogleSignIn.
     */
    private GoogleApiClient mGoogleApiClient;
    private EditText phone;
    private EditText password;

    private ImageView facebook_login, googlePlus_login;

    public SigninFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the callback manager is created and the login callback is
        // registered, because those calls use the SDK.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        registerCallBack();
    }

    /**
     * Register callback of facebook login
     */
    private void registerCallBack() {

        // The callback sits on the LoginManager singleton, so it receives the result of the login
        // started from onClick. A cancel or an error leaves the screen as it is and shows no
        // message.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only the token string is passed on, and the server receives it with gateway fb.
                String token = loginResult.getAccessToken().getToken();
                callSocialLoginApi(token, "fb");
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_signin, container, false);

        //Set Textview Sign Up with app name
        new_to_text = (TextView) v.findViewById(R.id.new_to_app_text);
        // The text is built from two resources plus a question mark: with new_to_app as "New to"
        // and app_name as "X", it reads "New to X?".
        String new_text = getResources().getString(R.string.new_to_app) +
                " " + getResources().getString(R.string.app_name) + "?";
        new_to_text.setText(new_text);

        //Set Google Plus Login
        googlePlus_login = (ImageView) v.findViewById(R.id.googlePlus_login);
        googlePlus_login.setOnClickListener(this);

        //Set Facebook
        facebook_login = (ImageView) v.findViewById(R.id.facebook_login);
        facebook_login.setOnClickListener(this);

        //Set Forgot Password TextView
        forgot_password = (TextView) v.findViewById(R.id.forgot_password);
        forgot_password.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ForgotPasswordFragment newFragment = new ForgotPasswordFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.replace(R.id.LoginContainer, newFragment);
                // A nameless back-stack entry lets Back return from the reset screen to this form.
                transaction.addToBackStack(null);

                transaction.commit();
            }
        });

        //Set Create Account Button
        create_account = (Button) v.findViewById(R.id.signUp_button_login);
        create_account.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SignupFragment newFragment = new SignupFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // No back-stack entry is added here, so Back from the sign-up screen does not pop
                // back to this form.
                transaction.replace(R.id.LoginContainer, newFragment);

                transaction.commit();
            }
        });

        //Set Login Button
        login = (Button) v.findViewById(R.id.login_in);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The request goes out only when isValid passes; otherwise isValid has already
                // shown the reason in a toast.
                if(isValid()) {
                    callLoginApi();
                }
            }
        });

        /**
         * initialize and set phone number, initialize password
         */
        phone = (EditText) v.findViewById(R.id.mobile_signin);
        // Prefilled with the last phone number stored by a sign-in, or left empty when none is
        // stored.
        String mobileNumber = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.PHONE_NUMBER", "");
        phone.setText(mobileNumber);
        password = (EditText) v.findViewById(R.id.password__signin);


        return v;
    }

    /**
     * call api for login using normal way that is phone and password
     */
    private void callLoginApi() {

        // The dialog is shown before the request and dismissed first thing in the callback, before
        // the isAdded check, so it closes even when the fragment is gone.
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Signing in..");
        progressDialog.show();

        String guestToken = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.GUEST_TOKEN", "");
        // An empty stored guest token is passed to getLoginUrl as null rather than as an empty
        // string.
        guestToken = guestToken.isEmpty() ? null : guestToken;
        JsonObject jsonObject = new JsonObject();
        // The body holds the phone and password field texts exactly as typed, plus type set to
        // android.
        jsonObject.addProperty(Const.Params.PHONE, phone.getText().toString());
        jsonObject.addProperty(Const.Params.PASSWORD, password.getText().toString());
        jsonObject.addProperty("type", "android");

        Ion.with(getActivity())
                .load(EndPoints.getLoginUrl(guestToken))
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        // Once rotated away or left, this fragment has no activity to show the reply in
                        if (!isAdded())
                            return;
                        // Ion gives a null result when the request or the JSON parsing fails, and
                        // that case is reported as request_failed.
                        if (result != null) {
                            parseLoginResponse(result);

                        } else {
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * parse response
     * @param result that contains all details of logged in user
     */
    private void parseLoginResponse(JsonObject result) {
        try {
            Log.i("parseLoginResponse", "login response received");
            // The Gson object is parsed again as org.json, so optString and keys can be used on
            // it.
            JSONObject mainObject = new JSONObject(result.toString());

            // getBoolean throws when the status key is missing or is not a boolean, and the catch
            // below turns that into request_failed.
            if (mainObject.getBoolean(Const.Params.STATUS_CODE)) {

                JSONObject responseObject = mainObject.optJSONObject("data");
                // The user fields sit one level down in data.user, while the token is on data
                // itself. optString stores an empty string for any missing key.
                JSONObject userObj = responseObject.optJSONObject("user");

                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.SESSION_TOKEN", responseObject.optString(Const.Params.TOKEN));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.USER_FIRST_NAME", userObj.optString(Const.Params.FIRST_NAME));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.USER_LAST_NAME", userObj.optString(Const.Params.LAST_NAME));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.EMAIL_ID", userObj.optString(Const.Params.EMAIL));
                // The phone number must be stored before gotoDisplayActivity runs, because that
                // method reads it back to choose the next screen.
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.PHONE_NUMBER", userObj.optString(Const.Params.PHONE));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.COUNTRY_CODE", userObj.optString(Const.Params.COUNTRY_CODE));
                // No password is kept on the device: this clears one that an earlier version kept
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.PASSWORD", "");
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.USER_ID", userObj.optString(Const.Params._ID));

                gotoDisplayActivity();


            } else {

                JSONObject responseObject = mainObject.optJSONObject("data");
                // On failure the message is the status message followed by each value in data on
                // its own line. For example, status Invalid with data {phone: not found} gives
                // "Invalid", a newline, then "not found". A missing data object throws and ends up
                // in the catch.
                Iterator<String> keys = responseObject.keys();
                String message = "";
                message+= mainObject.optString(Const.Params.STATUS_MESSAGE);
                while (keys.hasNext()) {
                    String key = keys.next();
                    message+="\n"+responseObject.get(key);
                }


                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * parse response of social login
     * @param result that contains all details of logged in user
     */
    private void parseSocialLoginResponse(JsonObject result) {

        try {
            JSONObject mainObject = new JSONObject(result.toString());

            // optBoolean gives false for a missing or non-boolean status, which sends the reply on
            // to the numeric check below.
            if (mainObject.optBoolean(Const.Params.STATUS_CODE)) {

                // Unlike phone sign-in, the user fields here are read straight from the RESPONSE
                // object, not from a nested user object.
                JSONObject responseObject = mainObject.optJSONObject(Const.Params.RESPONSE);
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.SESSION_TOKEN", responseObject.optString(Const.Params.TOKEN));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.USER_FIRST_NAME", responseObject.optString(Const.Params.FIRST_NAME));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.USER_LAST_NAME", responseObject.optString(Const.Params.LAST_NAME));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.EMAIL_ID", responseObject.optString(Const.Params.EMAIL));
                // As in parseLoginResponse, no password is kept
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.PASSWORD", "");
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.USER_ID", responseObject.optString(Const.Params._ID));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.PHONE_NUMBER", responseObject.optString(Const.Params.PHONE));
                SharedPreferencesUtils.setParam(getActivity(), "com.provenlogic.COUNTRY_CODE", responseObject.optString(Const.Params.COUNTRY_CODE));


                gotoDisplayActivity();


            } else if (mainObject.getInt(Const.Params.STATUS_CODE) == 500) {
                // error

                JSONObject responseObject = mainObject.optJSONObject("data");
                // Builds the same message as the error branch of phone sign-in: the status
                // message, then each data value on a new line.
                Iterator<String> keys = responseObject.keys();
                String message = "";
                message+= mainObject.optString(Const.Params.STATUS_MESSAGE);
                while (keys.hasNext()) {
                    String key = keys.next();
                    message+="\n"+responseObject.get(key);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * navigate to landing activity
     */
    private void gotoDisplayActivity() {

        // Both values come from shared preferences, and a missing key reads as an empty string.
        String mobileNumber = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.PHONE_NUMBER", "");
        String mobileVerified = (String) SharedPreferencesUtils.getParam(getActivity(), "is_mobile_verified", "");

        // An empty flag or "0" counts as unverified; any other value, such as "1", counts as
        // verified.
        if(mobileVerified.isEmpty() || mobileVerified.equalsIgnoreCase("0")) {
            mobileVerified = null;
        }

        // The checks run in order: with no phone number the user goes to phone entry, with an
        // unverified number to OTP entry, and only with a verified number to MainActivity. For
        // example, number 9876543210 with flag "0" lands on OTPFragment.
        if(mobileNumber == null || mobileNumber.length() == 0) {

            MobileNumberFragment newFragment = new MobileNumberFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.LoginContainer, newFragment);
            // Only this branch adds a back-stack entry, tagged mobile_number, so Back from phone
            // entry returns to the sign-in form; the OTP swap adds none.
            transaction.addToBackStack("mobile_number");
            transaction.commit();

        } else if(mobileVerified == null) {

            OTPFragment newFragment = new OTPFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.LoginContainer, newFragment);
            transaction.commit();
        }
        else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            // The host activity is finished so that Back from MainActivity does not return to the
            // sign-in screen.
            getActivity().finish();
        }


    }

    /**
     * check validations for login
     * @return true or false
     */
    private boolean isValid() {
        // The checks run in order and stop at the first failure, showing one toast: empty phone,
        // then fewer than 10 characters (for example 12345), then empty password. Only the length
        // of the phone number is checked, not its characters.
        boolean valid = false;
        if (phone.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_phone, Toast.LENGTH_LONG).show();

        } else if (phone.getText().toString().length() < 10) {
            Toast.makeText(getActivity(), R.string.enter_valid_phone, Toast.LENGTH_LONG).show();

        } else if (password.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.enter_password, Toast.LENGTH_LONG).show();

        } else
            valid = true;

        return valid;

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.facebook_login:
                LoginManager.getInstance()
                        .logInWithReadPermissions(this,
                                Arrays.asList("public_profile", "email"));
                break;
            // Facebook login reports back through the callback set up in registerCallBack, while
            // Google sign-in reports back through onActivityResult.
            case R.id.googlePlus_login:
                GoogleSignIn();
                break;
        }
    }

    private void GoogleSignIn() {
        // Requesting a server auth code makes the sign-in result carry a one-time code for the
        // server client id, which getAccesstokenFromServer then exchanges.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.server_client_id))
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // The sign-in activity is started from the fragment, so its result comes back to this
        // fragment's onActivityResult with RC_SIGN_IN.
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first, which acts only on its own
        // request codes; the Google check comes after.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Google sign-in result
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * exchange the Google server auth code for an access token
     */
    private void handleSignInResult(GoogleSignInResult result) {
        // A failed or cancelled Google sign-in does nothing and shows no message.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            getAccesstokenFromServer(acct.getServerAuthCode());
        }
    }

    /**
     * Make get google access token call
     * @param serverAuthCode get this serverAuthCode from google signIn response
     */
    private void getAccesstokenFromServer(String serverAuthCode) {
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Requesting access..");
        progressDialog.show();

        JsonObject jsonObject = new JsonObject();
        // The server auth code is posted under the key code.
        jsonObject.addProperty("code", serverAuthCode);

        Ion.with(getActivity())
                .load(EndPoints.getGoogleAccessToken)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        if (!isAdded())
                            return;
                        if (result != null) {
                            try {
                                JSONObject mainObject = new JSONObject(result.toString());

                                // optInt reads a missing status as 0, so only a status of exactly
                                // 200 goes on. The token is read from RESPONSE.access_token, and a
                                // missing field passes on an empty string.
                                if (mainObject.optInt(Const.Params.STATUS_CODE) == 200) {
                                    String accessToken = mainObject.getJSONObject(Const.Params.RESPONSE)
                                            .optString("access_token");
                                    callSocialLoginApi(accessToken, "google");//Call login api
                                } else {
                                    Toast.makeText(getActivity(), mainObject.optString(Const.Params.STATUS_MESSAGE), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e1) {
                                // A malformed reply is only logged, and no message is shown.
                                e1.printStackTrace();
                            }

                        } else {
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * api for social login either using face book or google login
     * @param accessToken   get access token from social login
     * @param method either it is google or facebook
     */
    private void callSocialLoginApi(String accessToken, final String method) {

        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(getActivity(), "Signing in..");
        progressDialog.show();
        String guestToken = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.GUEST_TOKEN", "");
        guestToken = guestToken.isEmpty() ? null : guestToken;
        JsonObject jsonObject = new JsonObject();
        // Facebook and Google both use this endpoint; the gateway field, fb or google, tells the
        // server which provider issued auth_token.
        jsonObject.addProperty("auth_token", accessToken);
        jsonObject.addProperty("gateway", method);

        Ion.with(getActivity())
                .load(EndPoints.fbLoginUrl)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        if (!isAdded())
                            return;
                        if (result != null) {
                            parseSocialLoginResponse(result);

                        } else {
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

}
