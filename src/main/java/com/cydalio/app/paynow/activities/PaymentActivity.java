/*
 * Lets the user send a payment to a phone number: onCreate reads an optional phone extra, binds
 * the form fields and wires the proceed button, which checks the input with isValuesValid and then
 * posts it with callPayApi. parsePayResponse handles the JSON reply and, on a true status code,
 * shows the server message and moves to MainActivity. A contact picker can fill the number field;
 * it opens either at once or through a Dexter permission request whose listeners come from
 * createPermissionListeners, and onActivityResult cleans the picked number. While the screen is in
 * the foreground, a local broadcast receiver shows or hides a no-internet dialog.
 */
package com.cydalio.app.paynow.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;
import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.networking.EndPoints;
import com.cydalio.app.paynow.utils.Const;
import com.cydalio.app.paynow.utils.ContactPermissionListener;
import com.cydalio.app.paynow.utils.HelperMethods;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;
import com.cydalio.app.paynow.utils.SimpleErrorListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    private EditText mobile, amount, description;
    private Button proceedButton;

    // For contact picker
    private static final String EXTRA_CONTACTS = "EXTRA_CONTACTS";
    private static final String EXTRA_GROUPS = "EXTRA_GROUPS";
    private static final String EXTRA_DARK_THEME = "EXTRA_DARK_THEME";

    private ImageButton pickContactButton;
    private List<Contact> mContacts;
    private boolean mDarkTheme;

    private static final int REQUEST_CONTACT = 5;

    @Bind(android.R.id.content)
    ViewGroup rootView;
    private PermissionListener contactPermissionListener;
    private PermissionRequestErrorListener errorListener;

    private final String TAG = PaymentActivity.class.getSimpleName();

    private AlertDialog alertDialog;
    /**
     * Handles the "internetConnectivity" broadcasts registered in onResume: a true "status" extra
     * hides the dialog, and a false or missing one shows it. The isShowing checks mean repeated
     * broadcasts of the same state do nothing.
     */
    private BroadcastReceiver mInternetStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent - whether network is connected or not
            boolean status = intent.getBooleanExtra("status", false);

            if (status) {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
            } else {
                if (!alertDialog.isShowing())
                    alertDialog.show();
            }
        }
    };

    CountryCodePicker ccp;
    public static Bundle bundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String phone = "";

        try {

            // getExtras() is null when the activity starts without extras; the catch then leaves
            // phone empty, so the number field starts blank.
            phone = getIntent().getExtras().getString(Const.Params.PHONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_accept_payment_with_no);
        // Binding must follow setContentView so the content view and the pick-contact button
        // exist. It must also come before createPermissionListeners, which passes rootView to the
        // snackbar listener.
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Built here so it already exists when onResume and the receiver it registers use it.
        alertDialog = HelperMethods.getNointernetDialog(PaymentActivity.this);

        mobile = (EditText) findViewById(R.id.edt_mobile_number);
        amount = (EditText) findViewById(R.id.edt_amount);
        description = (EditText) findViewById(R.id.edt_extra_detail);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);

        proceedButton = (Button) findViewById(R.id.btn_proceed);
        pickContactButton = (ImageButton) findViewById(R.id.pick_contact);

        mobile.setText(phone);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // callPayApi runs only when every check passes; otherwise isValuesValid has
                // already shown a toast for the first failing field.
                if (isValuesValid()) {

                    callPayApi();
                }
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        createPermissionListeners();
    }

    /**
     * Called through the ViewBinder's debounced listener. Depending on the self-permission check,
     * the picker opens at once or Dexter requests READ_CONTACTS and reports the outcome to the
     * listeners built in createPermissionListeners.
     */
    @OnClick(R.id.pick_contact)
    public void onPickContactClicked() {

        if (ContextCompat.checkSelfPermission(PaymentActivity.this, Manifest.permission.READ_CONTACTS) == 1)
            openContactPicker();
        else
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.READ_CONTACTS)
                    .withListener(contactPermissionListener)
                    .withErrorListener(errorListener).check();
    }


    // Broadcast Receiver to receive
    // internet connectivity
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is in the foreground, paired with the
        // unregister in onPause. The direct network check shows the dialog when the screen comes
        // back while already offline, without waiting for a broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(mInternetStatusReceiver,
                new IntentFilter("internetConnectivity"));

        if (!HelperMethods.isNetworkAvailable(this))
            alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInternetStatusReceiver);
    }

    /**
     * Call merchant pay api
     */
    private void callPayApi() {

        // Only the Ion callback dismisses the dialog, so it stays up until the request completes
        // or fails.
        final ProgressDialog progressDialog = HelperMethods.getLoadingDialog(PaymentActivity.this, "Proceeding with payment..");
        progressDialog.show();

        String userToken = (String) SharedPreferencesUtils.getParam(this, "com.provenlogic.SESSION_TOKEN", "");

        if (userToken.isEmpty())
            userToken = null;

        JsonObject jsonObject = new JsonObject();

        // Each value goes out as a string, exactly as typed, including the amount.
        jsonObject.addProperty(Const.Params.COUNTRY_CODE, ccp.getSelectedCountryCode());

        jsonObject.addProperty(Const.Params.PHONE_RECEIVER, mobile.getText().toString());

        jsonObject.addProperty(Const.Params.REMARKS, description.getText().toString());

        jsonObject.addProperty(Const.Params.AMOUNT, amount.getText().toString());

        jsonObject.addProperty("type", "android");



        // Ion posts the JSON body asynchronously and calls onCompleted once, with the parsed reply
        // or with an exception and a null result.
        Ion.with(this)
                .load(EndPoints.paytoNumberUrl)
                .setHeader("Authorization", "Bearer " + userToken)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        progressDialog.dismiss();

                        Log.i(TAG, " received response");

                        // On a network or parse failure the result is null and the failure is shown.
                        if (null != result) {
                            parsePayResponse(result);
                        } else {
                            Toast.makeText(PaymentActivity.this, R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Validates through the fields entered
     * by the user
     */
    private boolean isValuesValid() {

        // The checks run in order and stop at the first failure, so at most one toast appears.
        // Example: "98765" fails the length check even when the amount is empty; "0.00" matches
        // the pattern but parses to 0 and is rejected; "2.50" or "3." is accepted.
        boolean isValid = false;

        if (mobile.getText().toString().isEmpty())
            Toast.makeText(this, R.string.enter_phone, Toast.LENGTH_LONG).show();

        else if (mobile.getText().toString().length() < 10)
            Toast.makeText(this, R.string.enter_valid_phone, Toast.LENGTH_LONG).show();

        else if (amount.getText().toString().isEmpty())
            Toast.makeText(this, R.string.enter_acceptpayment_amount, Toast.LENGTH_LONG).show();

        // Text that is no number, such as a lone ".", is answered as zero is
        else if (!amount.getText().toString().matches("\\d*\\.?\\d+|\\d+\\.")
                || Float.parseFloat(amount.getText().toString()) <= 0)
            Toast.makeText(this, R.string.amount_greater_than_zero, Toast.LENGTH_LONG).show();

        else
            isValid = true;

        return isValid;
    }

    /**
     * Parse the response obtained from
     * the pay api
     */
    private void parsePayResponse(JsonObject result) {

        try {
            // The Gson object is parsed again through its string form so that org.json's
            // getBoolean and optString can be used. getBoolean throws JSONException when
            // STATUS_CODE is missing or can't be read as a boolean; the catch then only prints the
            // trace and no toast appears.
            JSONObject mainObject = new JSONObject(result.toString());
            Log.i(TAG, mainObject.optString(Const.Params.STATUS_MESSAGE));

            if (mainObject.getBoolean(Const.Params.STATUS_CODE)) {

                Toast.makeText(this, mainObject.optString(Const.Params.STATUS_MESSAGE), Toast.LENGTH_LONG).show();
                gotoDisplayActivity();

            } else
                Toast.makeText(this, mainObject.optString(Const.Params.STATUS_MESSAGE), Toast.LENGTH_LONG).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goto MainActivity and close this screen
     */
    private void gotoDisplayActivity() {
        // finish() removes this form from the back stack, so pressing Back in MainActivity does
        // not return to it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the contact picker for a single
     * contact with a phone number
     */
    private void openContactPicker() {
        // The picker is limited to one contact that has a phone number and shows the phone as its
        // description. mDarkTheme keeps its default false here, so Theme_Light is used.
        Intent i = new Intent(this, ContactPickerActivity.class)
                .putExtra("EXTRA_THEME", mDarkTheme ? R.style.Theme_Dark : R.style.Theme_Light)
                .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.NONE.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.PHONE.name())
                .putExtra("EXTRA_SHOW_CHECK_ALL", false)
                .putExtra("EXTRA_SELECT_CONTACTS_LIMIT", 1)
                .putExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", true)
                .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());

        startActivityForResult(i, REQUEST_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String phone_num = "";
        if (requestCode == REQUEST_CONTACT) {
            if (resultCode == RESULT_OK) {
                // The loop keeps the first phone of the last contact in the list; with the
                // one-contact limit, that is the chosen contact. A null or empty list leaves
                // phone_num empty, which clears the field below.
                mContacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");
                if (!(mContacts == null || mContacts.isEmpty())) {
                    for (Contact contact : mContacts) {
                        phone_num = contact.getPhone(0);
                    }
                }

                // Keep digits only; drop a two-digit prefix from longer numbers
                phone_num = phone_num.replaceAll("[^0-9]", "");

                // Example: "+91 98765-43210" becomes "919876543210" (12 digits), and substring(2,
                // 12) keeps "9876543210". An 11-digit number is kept as it is, and fewer than 10
                // digits clear the field.
                if (phone_num.length() > 11)
                    phone_num = phone_num.substring(2, 12);

                if (phone_num.length() < 10)
                    phone_num = "";


                mobile.setText(phone_num);

            } else if (resultCode == RESULT_CANCELED)
                Log.d(TAG, "RESULT_CANCELED");
        }
    }

    /**
     * On back of clicking the toolbar back
     * arrow
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // home is the toolbar up arrow enabled in onCreate, and it acts like the system back
        // button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * To request for permission listeners on
     * contact picker
     */
    private void createPermissionListeners() {
        // The composite passes each result to both listeners. The snackbar listener, anchored on
        // rootView, shows a denial message with a button that opens the app settings.
        // SimpleErrorListener receives Dexter's request errors.
        PermissionListener feedbackViewPermissionListener = new ContactPermissionListener(this);
        PermissionListener snackbarPermissionListener =
                SnackbarOnDeniedPermissionListener.Builder
                        .with(rootView, R.string.contact_permission_denied_feedback)
                        .withOpenSettingsButton(R.string.permission_rationale_settings_button_text)
                        .withCallback(new Snackbar.Callback() {
                            // Both callbacks only call the base class, so the snackbar adds no
                            // behaviour of its own.
                            @Override
                            public void onShown(Snackbar snackbar) {
                                // Event handler for when the given Snackbar is visible
                                super.onShown(snackbar);
                            }

                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                // Event handler for when the given Snackbar has been dismissed
                                super.onDismissed(snackbar, event);
                            }
                        })
                        .build();
        contactPermissionListener = new CompositePermissionListener(feedbackViewPermissionListener,
                snackbarPermissionListener);
        errorListener = new SimpleErrorListener();
    }

    /**
     * Open contact
     * picker on permisson
     * granted
     *
     * @param permission
     */
    public void showPermissionGranted(String permission) {
        // READ_CONTACTS opens the picker; any other permission throws a RuntimeException, so
        // callers may pass only that one.
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                openContactPicker();
                break;

            default:
                throw new RuntimeException("No feedback view for this permission");
        }
    }

    /**
     * Called on permission denial;
     * no feedback is shown here
     *
     * @param permission
     * @param isPermanentlyDenied
     */
    public void showPermissionDenied(String permission, boolean isPermanentlyDenied) {

    }

    /**
     * Called when a rationale for the permission
     * should be shown; nothing is shown here
     *
     * @param token
     */
    @TargetApi(17)
    public void showPermissionRationale(final PermissionToken token) {

    }
}
