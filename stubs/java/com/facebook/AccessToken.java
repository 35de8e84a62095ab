package com.facebook;

/**
 * Stand-in of the Facebook SDK's AccessToken: the token of the signed-in account.
 */
public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
