package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

import signin.SignInActivity;

/**
 * Stand-in of Google Play services' GoogleSignInApi (a sign-in service, not part of this
 * project): a sign-in starts the stand-in sign-in screen, and its result becomes a sign-in result
 * whose server auth code names the account, once ("account:nonce"); back gives a failed result.
 */
public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInActivity.EXTRA_ACCOUNT) == null)
            return new GoogleSignInResult(null);
        String code = data.getStringExtra(SignInActivity.EXTRA_ACCOUNT) + ":" + UUID.randomUUID();
        return new GoogleSignInResult(new GoogleSignInAccount(code));
    }
}
