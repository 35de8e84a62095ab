/*
 * Tests PaymentActivity with one fresh user paying another. It covers a full payment checked
 * through the receiver's own transaction list, and payments refused by the app or by the server.
 * It also covers a request that cannot connect, cleaning of picked contact numbers, the snackbar
 * after the contacts permission is denied, and the no-internet dialog. Network state and
 * permissions are set through Robolectric shadows, and a failed connection comes from pointing Ion
 * at a closed port.
 */
package com.cydalio.app.paynow;

import static com.cydalio.app.paynow.TestApi.call;
import static com.cydalio.app.paynow.TestApi.click;
import static com.cydalio.app.paynow.TestApi.newPhone;
import static com.cydalio.app.paynow.TestApi.register;
import static com.cydalio.app.paynow.TestApi.type;
import static com.cydalio.app.paynow.TestApi.waitForStarted;
import static com.cydalio.app.paynow.TestApi.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cydalio.app.paynow.activities.MainActivity;
import com.cydalio.app.paynow.activities.PaymentActivity;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.karumi.dexter.DexterActivity;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test has two new numbers: me pays and
     * other receives.
     */
    private final String me = newPhone(), other = newPhone();

    /**
     * Both accounts are registered and me is signed in before the activity is built. The phone
     * extra can therefore fill the receiver field on creation.
     */
    private PaymentActivity openPayment(String phone) throws Exception {
        register(me, "secret123", "Asha");
        register(other, "secret123", "Ravi");
        TestApi.signIn(app, me, "secret123");
        return Robolectric.buildActivity(PaymentActivity.class,
                new Intent(app, PaymentActivity.class).putExtra("phone", phone)).setup().get();
    }

    private String mobileField(Activity activity) {
        return ((EditText) activity.findViewById(R.id.edt_mobile_number)).getText().toString();
    }

    @Test
    public void aPaymentIsMadeAndTheReceiverSeesIt() throws Exception {
        PaymentActivity activity = openPayment(other);
        assertEquals(other, mobileField(activity));
        type(activity, R.id.edt_amount, "15");
        type(activity, R.id.edt_extra_detail, "lunch");
        click(activity, R.id.btn_proceed);

        // The toast shows the amount as a double, so 15 reads "15.0", and gives the receiver's
        // full name as the server holds it.
        assertEquals("Paid $15.0 to Ravi Tester", waitForToast());
        assertEquals(MainActivity.class.getName(), waitForStarted(activity));
        // isFinishing shows the payment screen closed itself after starting the main screen.
        assertTrue(activity.isFinishing());
        // Logging in as the receiver through the API gives a token for their side. The test reads
        // the first transaction entry as this payment.
        String token = call("login", null, "{\"phone\":\"" + other + "\",\"password\":\"secret123\"}")
                .getAsJsonObject("data").get("token").getAsString();
        JsonObject received = call("transactions", token, null).getAsJsonObject("response")
                .getAsJsonArray("transactions").get(0).getAsJsonObject();
        // The receiver's entry is typed "Received" and names the payer, so
        // TransactionDetail.getTypeCat maps it to 2.
        assertEquals("Received", received.get("transaction_type").getAsString());
        assertEquals("Asha Tester", received.get("other_user_name").getAsString());
        assertEquals(15.0, received.get("amount").getAsDouble(), 0);
        assertEquals("lunch", received.get("remarks").getAsString());
    }

    @Test
    public void aBadAmountAReceiverWhoIsNoUserAndAFailedRequestStopThePayment() throws Exception {
        PaymentActivity activity = openPayment(other);
        // A lone dot, like zero, is refused with the same prompt. The toast is read at once,
        // without waiting, because no reply is awaited.
        type(activity, R.id.edt_amount, ".");
        click(activity, R.id.btn_proceed);
        assertEquals(activity.getString(R.string.amount_greater_than_zero), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.edt_amount, "0");
        click(activity, R.id.btn_proceed);
        assertEquals(activity.getString(R.string.amount_greater_than_zero), ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toasts keeps the waits below from matching the earlier prompt.
        ShadowToast.reset();

        // A number never registered passes the local checks, and the server refuses it with a
        // message naming the number.
        String stranger = newPhone();
        type(activity, R.id.edt_mobile_number, stranger);
        type(activity, R.id.edt_amount, "5");
        click(activity, R.id.btn_proceed);
        assertEquals("No user has the number " + stranger, waitForToast());

        final int closedPort;
        // Binding port 0 takes a free port, and closing the socket frees it again, so nothing
        // listens there when the payment is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Keeps Ion's normal factory so the wrapper can delegate to it and the finally block can
        // restore it. Ion's default instance is shared, so leaving the wrapper in place would
        // break later tests.
        final AsyncHttpRequestFactory direct = Ion.getDefault(app).configure().getAsyncHttpRequestFactory();
        Ion.getDefault(app).configure().setAsyncHttpRequestFactory(new AsyncHttpRequestFactory() {
            @Override
            public AsyncHttpRequest createAsyncHttpRequest(Uri uri, String method, Headers headers) {
                // nothing listens on that port: the request fails
                return direct.createAsyncHttpRequest(uri.buildUpon().encodedAuthority("127.0.0.1:" + closedPort).build(), method, headers);
            }
        });
        try {
            click(activity, R.id.btn_proceed);
            assertEquals(activity.getString(R.string.request_failed), waitForToast());
        } finally {
            Ion.getDefault(app).configure().setAsyncHttpRequestFactory(direct);
        }
        // A failed request must leave the payment screen open with nothing started, so the user
        // can try again.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Answers the contact picker with one contact of this number. */
    private void pick(PaymentActivity activity, String number) {
        click(activity, R.id.pick_contact);
        // The picker is started for a result. The test reads that request back and answers it
        // itself, as the picker would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactPickerActivity.class.getName(), request.getComponent().getClassName());
        ArrayList<Contact> picked = new ArrayList<Contact>(Collections.singletonList(
                new Contact("Ravi", Collections.singletonList(number))));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", picked));
    }

    @Test
    public void aPickedContactsNumberIsCleanedIntoTheField() throws Exception {
        // With READ_CONTACTS granted up front, the pick button goes straight to the picker instead
        // of through Dexter's request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PaymentActivity activity = openPayment("");
        // "+91 98765-43210" must become "9876543210": spaces, dash and the +91 prefix are dropped.
        // "0 87654-32109" keeps its leading 0 as "08765432109", and "12345" leaves the field
        // empty.
        pick(activity, "+91 98765-43210");
        assertEquals("9876543210", mobileField(activity));
        pick(activity, "0 87654-32109");
        assertEquals("08765432109", mobileField(activity));
        pick(activity, "12345");
        assertEquals("", mobileField(activity));
    }

    @Test
    public void aDeniedContactsPermissionShowsTheSnackbar() throws Exception {
        // Without a grant, the click starts Dexter's own activity to ask for the permission.
        PaymentActivity activity = openPayment("");
        click(activity, R.id.pick_contact);
        Intent dexter = shadowOf(app).getNextStartedActivity();
        DexterActivity dexterActivity = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        // Calls the result callback directly with a denial, answering the request as the system
        // dialog would.
        dexterActivity.onRequestPermissionsResult(42, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper runs the posted callbacks, so the denial reaches
        // ContactPermissionListener and the activity shows its snackbar.
        shadowOf(Looper.getMainLooper()).idle();

        // The snackbar's text view is found by the design library's id, since the snackbar sits in
        // the activity's view tree.
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertTrue(snackbar.isShown());
        assertEquals(activity.getString(R.string.contact_permission_denied_feedback), snackbar.getText().toString());
    }

    @Test
    public void theNoInternetDialogShowsOfflineAndHidesOnTheBroadcast() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, HelperMethods.isNetworkAvailable returns false, and the activity
        // is expected to show its no-internet dialog when created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openPayment("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The system broadcast reaches PayNowApplication's receiver, which checks the network
        // again and sends the local broadcast with status true. The main looper must idle for both
        // deliveries before the dialog hides.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
