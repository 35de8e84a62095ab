/*
 * Receives Dexter's callbacks for the contacts permission and passes each one to the
 * PaymentActivity it was built with, so that activity draws all the feedback.
 */
package com.cydalio.app.paynow.utils;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.cydalio.app.paynow.activities.PaymentActivity;

/**
 * Hands each outcome of the contacts permission request to PaymentActivity.
 */
public class ContactPermissionListener implements PermissionListener {

    private final PaymentActivity activity;

    public ContactPermissionListener(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        activity.showPermissionGranted(response.getPermissionName());
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        // Passes on whether the denial is permanent, so the activity can tell a refusal it may ask
        // about again from one it may not.
        activity.showPermissionDenied(response.getPermissionName(), response.isPermanentlyDenied());
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        // The token goes to the activity because Dexter waits until it is told, through this
        // token, to continue or cancel the pending request.
        activity.showPermissionRationale(token);
    }
}
