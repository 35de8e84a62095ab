/*
 * Logs each Dexter permission-request error under the tag "Dexter" and takes no other step.
 */
package com.cydalio.app.paynow.utils;

import android.util.Log;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

/**
 * Logs an error of a Dexter permission request.
 */
public class SimpleErrorListener implements PermissionRequestErrorListener {

    @Override
    public void onError(DexterError error) {
        Log.e("Dexter", "There was an error: " + error.toString());
    }
}
