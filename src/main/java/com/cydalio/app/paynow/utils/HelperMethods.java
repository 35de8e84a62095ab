package com.cydalio.app.paynow.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.cydalio.app.paynow.R;

/**
 * Dialogs and checks that the screens share.
 */
public class HelperMethods {

    /**
     * A loading dialog with the given message; the caller shows and dismisses it.
     */
    public static ProgressDialog getLoadingDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        return progressDialog;
    }

    /**
     * A dialog telling that there is no internet connection; the caller shows and hides it.
     */
    public static AlertDialog getNointernetDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.no_internet)
                .create();
    }

    /**
     * Whether a network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
