package com.google.android.gms.auth.api.signin;

/**
 * Stand-in of Google Play services' GoogleSignInAccount: the signed-in account's server auth code.
 */
public class GoogleSignInAccount {

    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
