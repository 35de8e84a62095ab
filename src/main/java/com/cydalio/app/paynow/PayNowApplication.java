package com.cydalio.app.paynow;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.cydalio.app.paynow.utils.HelperMethods;

/**
 * Turns each change of the system's connectivity into the local broadcast "internetConnectivity"
 * with the boolean extra "status", which PaymentActivity shows or hides its dialog on.
 */
public class PayNowApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent status = new Intent("internetConnectivity")
                        .putExtra("status", HelperMethods.isNetworkAvailable(context));
                LocalBroadcastManager.getInstance(context).sendBroadcast(status);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
