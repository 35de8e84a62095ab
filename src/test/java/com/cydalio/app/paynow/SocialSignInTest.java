/*
 * Checks the Facebook and Google buttons of LoginActivity. Each button starts SignInActivity for a
 * result, and TestApi.signInWith answers it with an account email. The SDK callbacks pass that
 * account to the app, which signs in through the server. The email and session are expected in
 * preferences, with the mobile-number fragment on screen. The toasts for a refused Google code and
 * for a refused social sign-in are checked separately.
 */
package com.cydalio.app.paynow;

import static com.cydalio.app.paynow.TestApi.parse;
import static com.cydalio.app.paynow.TestApi.shown;
import static com.cydalio.app.paynow.TestApi.signInWith;
import static com.cydalio.app.paynow.TestApi.waitForMobileNumberScreen;
import static com.cydalio.app.paynow.TestApi.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydalio.app.paynow.activities.LoginActivity;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    private final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

    @Test
    public void facebookSignInOpensTheMobileNumberScreenOfTheNewAccount() throws Exception {
        // The email is given as the signed-in account. waitForMobileNumberScreen idles the looper
        // until the server's reply has moved the screen on.
        signInWith(activity, R.id.facebook_login, "fb-user@mail.com");
        waitForMobileNumberScreen(activity);
        assertEquals("fb-user@mail.com", SharedPreferencesUtils.getParam(activity, "com.provenlogic.EMAIL_ID", ""));
        // Only the presence of a token is checked, since its value comes from the server.
        assertTrue(!((String) SharedPreferencesUtils.getParam(activity, "com.provenlogic.SESSION_TOKEN", "")).isEmpty());
    }

    @Test
    public void googleSignInExchangesTheCodeAndOpensTheMobileNumberScreen() throws Exception {
        // For Google the account becomes a server auth code made of the email, a colon and a
        // random UUID, so every sign-in yields a new code.
        signInWith(activity, R.id.googlePlus_login, "g-user@mail.com");
        waitForMobileNumberScreen(activity);
        assertEquals("g-user@mail.com", SharedPreferencesUtils.getParam(activity, "com.provenlogic.EMAIL_ID", ""));
    }

    @Test
    public void refusalsOfTheGoogleCodeAndOfTheSocialSignInAreToasted() throws Exception {
        // An empty account still gives a successful Google result, whose code is a colon plus a
        // UUID; the server refuses it and the app toasts the refusal.
        signInWith(activity, R.id.googlePlus_login, "");
        assertEquals("The Google code is invalid or was used already", waitForToast());

        // The parser is given a reply with a numeric status and a data object of field errors. The
        // expected toast is the message and the field error joined by a newline.
        parse(shown(activity, R.id.LoginContainer), "parseSocialLoginResponse", JsonParser.parseString(
                "{\"status\":500,\"message\":\"Sign in failed\",\"data\":{\"email\":\"The email is taken\"}}").getAsJsonObject());
        assertEquals("Sign in failed\nThe email is taken", ShadowToast.getTextOfLatestToast());
    }
}
