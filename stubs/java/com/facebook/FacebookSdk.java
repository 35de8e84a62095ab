package com.facebook;

import android.content.Context;

/**
 * Stand-in of the Facebook SDK (a sign-in service, not part of this project): nothing to set up.
 */
public class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
