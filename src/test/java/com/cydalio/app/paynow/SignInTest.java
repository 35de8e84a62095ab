/*
 * Drives LoginActivity's sign-in, sign-up and forgot-password screens under Robolectric against
 * the API server that TestApi starts in-process. Each test checks which fragment the
 * LoginContainer shows, which toast appears, which activity is started, and what the server and
 * shared preferences hold afterwards. A test that needs an account registers a fresh number from
 * newPhone, so tests never meet each other's accounts on the one shared server. Results that
 * depend on a server reply are awaited with waitForToast or waitForStarted, which idle the main
 * looper until the reply is handled. Toasts raised by local input checks already exist after a
 * click and are read directly from ShadowToast.
 */
package com.cydalio.app.paynow;

import static com.cydalio.app.paynow.TestApi.call;
import static com.cydalio.app.paynow.TestApi.click;
import static com.cydalio.app.paynow.TestApi.newPhone;
import static com.cydalio.app.paynow.TestApi.parse;
import static com.cydalio.app.paynow.TestApi.register;
import static com.cydalio.app.paynow.TestApi.server;
import static com.cydalio.app.paynow.TestApi.shown;
import static com.cydalio.app.paynow.TestApi.type;
import static com.cydalio.app.paynow.TestApi.waitForStarted;
import static com.cydalio.app.paynow.TestApi.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.cydalio.app.paynow.activities.LoginActivity;
import com.cydalio.app.paynow.activities.MainActivity;
import com.cydalio.app.paynow.fragments.ForgotPasswordFragment;
import com.cydalio.app.paynow.fragments.OTPFragment;
import com.cydalio.app.paynow.fragments.SigninFragment;
import com.cydalio.app.paynow.fragments.SignupFragment;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit makes a new test instance for every test method, so each test gets its own freshly
     * set-up LoginActivity, which opens on the sign-in fragment.
     */
    private final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

    /**
     * Opens the sign-up fragment from the sign-in screen and fills every field without submitting.
     * The names and the password "secret123" are fixed, so a later login call can check the stored
     * password.
     */
    private void fillSignUp(String phone, String email) {
        click(activity, R.id.signUp_button_login);
        type(activity, R.id.fist_name_signup, "Asha");
        type(activity, R.id.last_name_signup, "Rao");
        type(activity, R.id.email_signup, email);
        type(activity, R.id.password_signup, "secret123");
        type(activity, R.id.number_signup, phone);
    }

    /**
     * Fills and submits the sign-in fragment through the UI, unlike TestApi.signIn, which logs in
     * over HTTP and writes preferences directly.
     */
    private void signIn(String phone, String password) {
        type(activity, R.id.mobile_signin, phone);
        type(activity, R.id.password__signin, password);
        click(activity, R.id.login_in);
    }

    @Test
    public void launcherShowsSignIn() {
        assertTrue(shown(activity, R.id.LoginContainer) instanceof SigninFragment);
        assertTrue(activity.findViewById(R.id.login_in).isShown());
    }

    @Test
    public void signUpCreatesTheAccountAndReturnsToSignIn() throws Exception {
        String phone = newPhone();
        fillSignUp(phone, phone + "@mail.com");
        assertTrue(shown(activity, R.id.LoginContainer) instanceof SignupFragment);
        click(activity, R.id.create_account);

        // The toast shows that the server accepted the account. The login call afterwards shows
        // that the password typed into the form is the one stored.
        assertEquals("Registered successfully, please sign in", waitForToast());
        assertTrue(shown(activity, R.id.LoginContainer) instanceof SigninFragment);
        assertTrue(call("login", null, "{\"phone\":\"" + phone + "\",\"password\":\"secret123\"}").get("status").getAsBoolean());
    }

    @Test
    public void signUpRefusalShowsTheServersWordsAndChecksStopBadInput() throws Exception {
        String phone = newPhone();
        // Registering the number first makes the form's sign-up a refusal. The expected toast is
        // the server's message and its list of errors, joined by a newline.
        register(phone, "secret123", "Taken");
        fillSignUp(phone, "new" + phone + "@mail.com");
        click(activity, R.id.create_account);
        assertEquals("The given data was invalid.\n[\"The phone has already been taken.\"]", waitForToast());

        // The form keeps its values after the refusal, so each following step changes one field to
        // trigger one local check. No request is made for these, so the toast already exists when
        // the click returns.
        type(activity, R.id.email_signup, "not-an-email");
        click(activity, R.id.create_account);
        assertEquals(activity.getString(R.string.enter_valid_email), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.email_signup, "a@b.co");
        type(activity, R.id.password_signup, "short");
        click(activity, R.id.create_account);
        assertEquals(activity.getString(R.string.password_length), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInStoresTheSessionAndRoutesAVerifiedNumberToMain() throws Exception {
        String phone = newPhone();
        register(phone, "secret123", "Asha");
        // Marking the number verified before signing in is what routes the user to MainActivity.
        // The next test leaves it unset and lands on the OTP fragment.
        SharedPreferencesUtils.setParam(activity, "is_mobile_verified", "1");
        signIn(phone, "secret123");

        assertEquals(MainActivity.class.getName(), waitForStarted(activity));
        assertTrue(activity.isFinishing());
        assertEquals("Asha", SharedPreferencesUtils.getParam(activity, "com.provenlogic.USER_FIRST_NAME", ""));
        // The password key is expected to stay empty. The stored session token must be one that
        // the server accepts for the transactions endpoint.
        assertEquals("", SharedPreferencesUtils.getParam(activity, "com.provenlogic.PASSWORD", ""));
        String token = (String) SharedPreferencesUtils.getParam(activity, "com.provenlogic.SESSION_TOKEN", "");
        assertTrue(call("transactions", token, null).get("status").getAsBoolean());
    }

    @Test
    public void signInRoutesAnUnverifiedNumberToOtp() throws Exception {
        String phone = newPhone();
        register(phone, "secret123", "Asha");
        signIn(phone, "secret123");

        // The toast's text is not checked; waiting for it only lets the login reply be handled
        // before the fragment is looked up.
        waitForToast();
        assertTrue(shown(activity, R.id.LoginContainer) instanceof OTPFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signInChecksAndRefusalsShowTheirWords() throws Exception {
        String phone = newPhone();
        register(phone, "secret123", "Asha");
        // Each of the first three cases is stopped by a local check before any request: an empty
        // phone, a number too short to pass as valid, and an empty password.
        signIn("", "secret123");
        assertEquals(activity.getString(R.string.enter_phone), ShadowToast.getTextOfLatestToast());
        signIn("12345", "secret123");
        assertEquals(activity.getString(R.string.enter_valid_phone), ShadowToast.getTextOfLatestToast());
        signIn(phone, "");
        assertEquals(activity.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        // Clears the local toasts, so the waitForToast below waits for the server's refusal
        // instead of returning one of them at once.
        ShadowToast.reset();

        signIn(phone, "wrong-password");
        assertEquals("Sign in failed\nThe password is incorrect", waitForToast());
        assertTrue(shown(activity, R.id.LoginContainer) instanceof SigninFragment);
    }

    @Test
    public void forgotPasswordSetsTheNewPassword() throws Exception {
        String phone = newPhone();
        register(phone, "secret123", "Asha");
        // Logs in over HTTP and writes the session and phone number to preferences while the
        // sign-in fragment stays on screen; the forgot-password screen opened next is then
        // expected to send an OTP to that phone.
        TestApi.signIn(activity, phone, "secret123");
        click(activity, R.id.forgot_password);
        assertTrue(shown(activity, R.id.LoginContainer) instanceof ForgotPasswordFragment);
        // Opening the screen requests an OTP at once, after which the request button offers to
        // request it again.
        assertEquals("OTP sent to " + phone, waitForToast());
        assertEquals(activity.getString(R.string.re_request_otp), ((Button) activity.findViewById(R.id.request_otp)).getText().toString());

        // The OTP is read back from the server itself, so the test never needs to know how it is
        // generated.
        type(activity, R.id.enter_otp, server.lastOtp(phone));
        type(activity, R.id.password_new, "newpass123");
        // The confirmation differs by one character, so the mismatch is caught locally and no
        // request is sent.
        type(activity, R.id.password_verify, "newpass12");
        click(activity, R.id.verify_otp);
        assertEquals(activity.getString(R.string.password_confirmation_error), waitForToast());
        // Feeds the fragment's own parser a refusal, checking that the server's message is toasted
        // unchanged.
        parse(shown(activity, R.id.LoginContainer), "parseChangePasswordResponse",
                JsonParser.parseString("{\"status\":false,\"message\":\"The OTP is incorrect\"}").getAsJsonObject());
        assertEquals("The OTP is incorrect", ShadowToast.getTextOfLatestToast());

        // With matching passwords the request is sent. Success signs the user in and starts
        // MainActivity, and afterwards the new password works for login.
        type(activity, R.id.password_verify, "newpass123");
        click(activity, R.id.verify_otp);
        assertEquals(MainActivity.class.getName(), waitForStarted(activity));
        String token = (String) SharedPreferencesUtils.getParam(activity, "com.provenlogic.SESSION_TOKEN", "");
        assertTrue(call("transactions", token, null).get("status").getAsBoolean());
        assertTrue(call("login", null, "{\"phone\":\"" + phone + "\",\"password\":\"newpass123\"}").get("status").getAsBoolean());
    }
}
