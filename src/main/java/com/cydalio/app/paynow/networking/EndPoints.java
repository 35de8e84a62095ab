package com.cydalio.app.paynow.networking;

/**
 * The server's URLs, all built from one base URL. It points at this machine, where the API
 * stand-in of stubs/ listens; the system property paynow.api sets another.
 */
public class EndPoints {

    public static final String BASE_URL = System.getProperty("paynow.api", "http://127.0.0.1:8686/api/");

    public static final String registerUrl = BASE_URL + "register";
    public static final String fbLoginUrl = BASE_URL + "social-login";
    public static final String getGoogleAccessToken = BASE_URL + "google-access-token";
    public static final String updateProfileUrl = BASE_URL + "update-profile";
    public static final String sendOtpUrl = BASE_URL + "send-otp";
    public static final String verifyOtpUrl = BASE_URL + "verify-otp";
    public static final String changePasswordUrl = BASE_URL + "change-password";
    public static final String paytoNumberUrl = BASE_URL + "pay";
    public static final String transactionsUrl = BASE_URL + "transactions";

    /**
     * The login URL, with the guest token when one is given.
     */
    public static String getLoginUrl(String guestToken) {
        String url = BASE_URL + "login";
        if (guestToken != null)
            url += "?guest_token=" + guestToken;
        return url;
    }
}
