package com.cydalio.app.paynow;

import static org.junit.Assert.assertNotNull;

import com.cydalio.app.paynow.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void launcherShowsSignIn() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertNotNull(activity.findViewById(R.id.login_in));
        assertNotNull(activity.findViewById(R.id.facebook_login));
    }
}
