/*
 * Covers number verification on LoginActivity. A new social account is asked for a number, which
 * is saved and sent an OTP, and a number already registered is refused with the server's text. An
 * unverified account that signs in lands on the OTP screen, where the right code, an empty or
 * wrong code, and a resend during recreation are tried. The controller and activity are fields, so
 * helpers and tests share one instance per test.
 */
package com.cydalio.app.paynow;

import static com.cydalio.app.paynow.TestApi.click;
import static com.cydalio.app.paynow.TestApi.newPhone;
import static com.cydalio.app.paynow.TestApi.register;
import static com.cydalio.app.paynow.TestApi.server;
import static com.cydalio.app.paynow.TestApi.shown;
import static com.cydalio.app.paynow.TestApi.signInWith;
import static com.cydalio.app.paynow.TestApi.type;
import static com.cydalio.app.paynow.TestApi.waitFor;
import static com.cydalio.app.paynow.TestApi.waitForMobileNumberScreen;
import static com.cydalio.app.paynow.TestApi.waitForStarted;
import static com.cydalio.app.paynow.TestApi.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.cydalio.app.paynow.activities.LoginActivity;
import com.cydalio.app.paynow.activities.MainActivity;
import com.cydalio.app.paynow.fragments.MobileNumberFragment;
import com.cydalio.app.paynow.fragments.OTPFragment;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MobileNumberTest {

    /**
     * setup runs create, start and resume, so the sign-in fragment is attached before any click.
     * After recreate the controller holds a new instance, which only controller.get() returns.
     */
    private final ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
    private final LoginActivity activity = controller.get();

    private void submitNumberOfNewSocialAccount(String phone) throws Exception {
        // The prefix and a new number give an account id no earlier test used, so the social login
        // is new and the app asks for a number.
        signInWith(activity, R.id.facebook_login, "fb-" + newPhone());
        waitForMobileNumberScreen(activity);
        type(activity, R.id.mobile_signin, phone);
        click(activity, R.id.btn_proceed);
    }

    /** Signs in with an unverified number, which opens the OTP screen and sends a code. */
    private String reachOtpScreen() throws Exception {
        String phone = newPhone();
        register(phone, "secret123", "Asha");
        type(activity, R.id.mobile_signin, phone);
        type(activity, R.id.password__signin, "secret123");
        click(activity, R.id.login_in);
        // The toast proves sign-in asked the server for a code rather than opening the main
        // screen.
        assertEquals("OTP sent to " + phone, waitForToast());
        assertTrue(shown(activity, R.id.LoginContainer) instanceof OTPFragment);
        return phone;
    }

    @Test
    public void addedNumberIsStoredAndAnOtpSentForIt() throws Exception {
        String phone = newPhone();
        submitNumberOfNewSocialAccount(phone);

        assertEquals("OTP sent to " + phone, waitForToast());
        assertTrue(shown(activity, R.id.LoginContainer) instanceof OTPFragment);
        // The country code is checked only as non-empty, not for its value.
        assertEquals(phone, SharedPreferencesUtils.getParam(activity, "com.provenlogic.PHONE_NUMBER", ""));
        assertFalse(((String) SharedPreferencesUtils.getParam(activity, "com.provenlogic.COUNTRY_CODE", "")).isEmpty());
    }

    @Test
    public void aTakenNumberShowsTheServersWordOnThePhone() throws Exception {
        String phone = newPhone();
        register(phone, "secret123", "Holder");
        submitNumberOfNewSocialAccount(phone);

        // The toast carries the server's message word for word, and the screen stays on number
        // entry so the number can be corrected.
        assertEquals("The phone has already been taken.", waitForToast());
        assertTrue(shown(activity, R.id.LoginContainer) instanceof MobileNumberFragment);
    }

    @Test
    public void theRightCodeVerifiesTheNumberAndOpensMain() throws Exception {
        String phone = reachOtpScreen();
        type(activity, R.id.enter_otp, server.lastOtp(phone));
        click(activity, R.id.verify_otp);

        assertEquals(MainActivity.class.getName(), waitForStarted(activity));
        // isFinishing shows LoginActivity ended itself, so Back from the main screen cannot return
        // to the login screens.
        assertTrue(activity.isFinishing());
        // The verified flag is stored as the text "1", and a wrong code leaves "0", so reads need
        // a String default.
        assertEquals("1", SharedPreferencesUtils.getParam(activity, "is_mobile_verified", ""));
    }

    @Test
    public void aWrongCodeKeepsTheUserOnTheOtpScreen() throws Exception {
        String phone = reachOtpScreen();
        // Clicking with the field empty is caught by the app with its enter_otp prompt.
        click(activity, R.id.verify_otp);
        assertEquals(activity.getString(R.string.enter_otp), waitForToast());

        // Prefixing the current code makes a value certain to differ from it.
        type(activity, R.id.enter_otp, "wrong" + server.lastOtp(phone));
        click(activity, R.id.verify_otp);
        assertEquals("The OTP is incorrect", waitForToast());
        assertEquals("0", SharedPreferencesUtils.getParam(activity, "is_mobile_verified", ""));
        assertTrue(shown(activity, R.id.LoginContainer) instanceof OTPFragment);
    }

    @Test
    public void aCodeRequestedAgainAsTheScreenTurnsReachesNoLeftScreen() throws Exception {
        reachOtpScreen();
        final Dialog requesting;
        // The click, the capture of its loading dialog and the recreation all happen inside the
        // block, so the reply can only be handled after the old screen is gone.
        synchronized (server) { // the reply waits until the screen has turned
            click(activity, R.id.request_otp);
            requesting = ShadowDialog.getLatestDialog();
            // recreate destroys this activity and builds a new one from saved state, so a late
            // reply finds the old fragment detached.
            controller.recreate();
        }
        // The old dialog closing shows the reply arrived and was handled.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !requesting.isShowing();
            }
        });
        // The late reply must leave the restored instance showing the OTP screen, not swap in
        // another.
        assertTrue(shown(controller.get(), R.id.LoginContainer) instanceof OTPFragment);
    }
}
