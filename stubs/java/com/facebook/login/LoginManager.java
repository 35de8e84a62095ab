package com.facebook.login;

import android.app.Fragment;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

import signin.SignInActivity;

/**
 * Stand-in of the Facebook SDK's LoginManager (a sign-in service, not part of this project): a
 * login starts the stand-in sign-in screen for a result, which the registered CallbackManager
 * turns into the login result.
 */
public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), SignInActivity.class), LOGIN_REQUEST_CODE);
    }
}
