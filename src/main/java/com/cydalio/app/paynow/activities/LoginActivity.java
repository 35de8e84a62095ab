package com.cydalio.app.paynow.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.fragments.SigninFragment;

/**
 * The launcher: holds R.id.LoginContainer, in which the sign-in, sign-up, forgot-password,
 * mobile-number and OTP screens replace one another, and opens on sign-in.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.LoginContainer, new SigninFragment()).commit();
    }
}
