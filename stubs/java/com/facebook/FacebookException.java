package com.facebook;

/**
 * Stand-in of the Facebook SDK's FacebookException: a login that failed.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
