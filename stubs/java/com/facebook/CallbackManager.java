package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import signin.SignInActivity;

/**
 * Stand-in of the Facebook SDK's CallbackManager (a sign-in service, not part of this project):
 * turns the result of the stand-in sign-in screen into a call of the login callback registered for
 * that request: the account signed in with becomes the access token; back cancels.
 */
public class CallbackManager {

    private int requestCode;
    private FacebookCallback<LoginResult> callback;

    public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null || requestCode != this.requestCode)
            return false;
        if (resultCode != Activity.RESULT_OK || data == null)
            callback.onCancel();
        else if (data.getStringExtra(SignInActivity.EXTRA_ACCOUNT).isEmpty())
            callback.onError(new FacebookException("No account was given"));
        else
            callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(SignInActivity.EXTRA_ACCOUNT))));
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
