/*
 * Drives MainActivity under Robolectric against the running API. Each test registers a fresh
 * number, signs in, opens the main screen, then clicks through settings, profile editing or
 * password change. Results are checked three ways: which fragment fills the container, the toast
 * text, and what the server answers to direct calls. So a change that only looks right on screen
 * still fails.
 */
package com.cydalio.app.paynow;

import static com.cydalio.app.paynow.TestApi.call;
import static com.cydalio.app.paynow.TestApi.click;
import static com.cydalio.app.paynow.TestApi.newPhone;
import static com.cydalio.app.paynow.TestApi.register;
import static com.cydalio.app.paynow.TestApi.server;
import static com.cydalio.app.paynow.TestApi.shown;
import static com.cydalio.app.paynow.TestApi.type;
import static com.cydalio.app.paynow.TestApi.waitForStarted;
import static com.cydalio.app.paynow.TestApi.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.cydalio.app.paynow.activities.MainActivity;
import com.cydalio.app.paynow.activities.PaymentActivity;
import com.cydalio.app.paynow.fragments.ChangePasswordFragment;
import com.cydalio.app.paynow.fragments.EditProfileFragment;
import com.cydalio.app.paynow.fragments.SettingsFragment;
import com.cydalio.app.paynow.fragments.TransactionsFragment;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own number and account.
     */
    private final String phone = newPhone();
    private MainActivity activity;

    /**
     * The account and its stored session exist before the activity is built, so the screen starts
     * signed in.
     */
    private MainActivity openMainSignedIn() throws Exception {
        register(phone, "secret123", "Asha");
        TestApi.signIn(RuntimeEnvironment.getApplication(), phone, "secret123");
        activity = Robolectric.setupActivity(MainActivity.class);
        return activity;
    }

    /** Back as Activity.onBackPressed does it; Robolectric's shadow of it only finishes. */
    private void back() {
        // popBackStackImmediate returns false on an empty stack, so the assert also proves there
        // was a screen to go back to.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
    }

    @Test
    public void mainLeadsToSettingsAndPayingAndBackReturns() throws Exception {
        openMainSignedIn();
        assertTrue(shown(activity, R.id.FragmentContainer) instanceof TransactionsFragment);
        click(activity, R.id.btn_settings);
        assertTrue(shown(activity, R.id.FragmentContainer) instanceof SettingsFragment);
        click(activity, R.id.edit_profile);
        assertTrue(shown(activity, R.id.FragmentContainer) instanceof EditProfileFragment);
        // Back from the profile editor lands on settings, not on the list. That shows each screen
        // was pushed as its own back-stack entry.
        back();
        assertTrue(shown(activity, R.id.FragmentContainer) instanceof SettingsFragment);
        click(activity, R.id.change_password);
        assertTrue(shown(activity, R.id.FragmentContainer) instanceof ChangePasswordFragment);
        back();
        assertTrue(shown(activity, R.id.FragmentContainer) instanceof SettingsFragment);
        // Popping the settings entry restores the transactions list that the settings button
        // replaced.
        back();
        assertTrue(shown(activity, R.id.FragmentContainer) instanceof TransactionsFragment);

        // Paying is checked by the name of the next activity started, not by a fragment, since
        // payment is a separate activity.
        click(activity, R.id.btn_pay);
        assertEquals(PaymentActivity.class.getName(), waitForStarted(activity));
    }

    @Test
    public void editedNamesAreStoredAndShownAgain() throws Exception {
        openMainSignedIn();
        click(activity, R.id.btn_settings);
        click(activity, R.id.edit_profile);
        // The editor opens filled from the signed-in account: the name given at registration and
        // the number appear before any typing.
        assertEquals("Asha", ((EditText) activity.findViewById(R.id.fist_name_signup)).getText().toString());
        assertEquals(phone, ((EditText) activity.findViewById(R.id.number_signup)).getText().toString());
        type(activity, R.id.fist_name_signup, "Meera");
        click(activity, R.id.btn_update);
        assertEquals("Profile updated", waitForToast());

        // Leaving and reopening the editor makes it fill its fields again, so the next check reads
        // the stored name and not the text just typed.
        back();
        click(activity, R.id.edit_profile);
        assertEquals("Meera", ((EditText) activity.findViewById(R.id.fist_name_signup)).getText().toString());
        // A fresh login made straight to the API shows the name was saved on the server, not only
        // on the device.
        assertEquals("Meera", call("login", null, "{\"phone\":\"" + phone + "\",\"password\":\"secret123\"}")
                .getAsJsonObject("data").getAsJsonObject("user").get("first_name").getAsString());
    }

    @Test
    public void anEmptyLastNameStopsTheEdit() throws Exception {
        openMainSignedIn();
        click(activity, R.id.btn_settings);
        click(activity, R.id.edit_profile);
        type(activity, R.id.last_name_signup, "");
        click(activity, R.id.btn_update);
        // The prompt compared is the app's own string resource, not a server message.
        assertEquals(activity.getString(R.string.enter_last_name), waitForToast());
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneDoesNot() throws Exception {
        openMainSignedIn();
        click(activity, R.id.btn_settings);
        click(activity, R.id.change_password);
        // Opening change password sends an OTP at once, and the toast names the signed-in number.
        assertEquals("OTP sent to " + phone, waitForToast());
        type(activity, R.id.enter_otp, server.lastOtp(phone));
        type(activity, R.id.password_new, "changed123");
        type(activity, R.id.password_verify, "changed123");
        click(activity, R.id.verify_otp);

        assertEquals(MainActivity.class.getName(), waitForStarted(activity));
        // Reads the session token the app stored. An empty default means no token was kept, and
        // the transactions call below then fails the assert.
        String token = (String) SharedPreferencesUtils.getParam(activity, "com.provenlogic.SESSION_TOKEN", "");
        // The stored token must still be accepted by the server after the change.
        assertTrue(call("transactions", token, null).get("status").getAsBoolean());
        // Both logins go straight to the API: the new password must work and the old one must be
        // refused.
        assertTrue(call("login", null, "{\"phone\":\"" + phone + "\",\"password\":\"changed123\"}").get("status").getAsBoolean());
        assertFalse(call("login", null, "{\"phone\":\"" + phone + "\",\"password\":\"secret123\"}").get("status").getAsBoolean());
    }
}
