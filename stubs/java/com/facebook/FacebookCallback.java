package com.facebook;

/**
 * Stand-in of the Facebook SDK's FacebookCallback: the outcome of a login.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
