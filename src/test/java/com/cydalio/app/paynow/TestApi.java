/*
 * Helpers shared by the Robolectric tests. One ApiServer starts when this class loads and serves
 * every test in the JVM. call reaches it over HTTP at EndPoints.BASE_URL, and register and signIn
 * use call to create accounts and sessions without the UI. The UI helpers type and click, then
 * idle the main looper so posted work runs. The waiting helpers poll the looper, because replies
 * from the server arrive asynchronously. Fragments, toasts and started activities are read through
 * Robolectric shadows.
 */
package com.cydalio.app.paynow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cydalio.app.paynow.fragments.MobileNumberFragment;
import com.cydalio.app.paynow.networking.EndPoints;
import com.cydalio.app.paynow.server.ApiServer;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import signin.SignInActivity;

/**
 * Starts the API stand-in in-process once, calls it directly to set up accounts, and waits for
 * Ion's replies by idling the main looper.
 */
public class TestApi {

    /**
     * Created during static initialisation, so the server starts once per class loader. Any start
     * failure is wrapped in IllegalStateException, which makes loading TestApi fail.
     */
    public static final ApiServer server = start();
    /**
     * Static, so numbers stay distinct across all tests in the JVM that share the server.
     */
    private static int nextPhone = 0;

    private static ApiServer start() {
        try {
            return new ApiServer(ApiServer.DEFAULT_PORT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone number that no account of this server has yet. */
    public static String newPhone() {
        // Gives ten-digit numbers: "9000000000" on the first call, then "9000000001", and so on.
        return String.valueOf(9000000000L + nextPhone++);
    }

    /** Idles the main looper until the condition holds, for five seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 100 rounds with 50 ms sleeps give about five seconds, plus the time spent idling. The
        // check follows each idle, so a reply already posted passes in the first round without any
        // sleep.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next toast and gives its text. */
    public static String waitForToast() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        String text = ShadowToast.getTextOfLatestToast();
        // Resetting makes the next waitForToast wait for a new toast instead of returning this one
        // again.
        ShadowToast.reset();
        return text;
    }

    /** Waits until the activity starts another and gives that one's class name. */
    public static String waitForStarted(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // The condition only peeks, while this call takes the intent off the queue, so a later
        // call waits for another start.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The fragment that the container shows now. */
    public static Fragment shown(Activity activity, int container) {
        // Idling first lets pending fragment transactions commit, so the lookup sees the fragment
        // now on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(container);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper, such as fragment changes, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the control and answers the sign-in screen it starts with the account. */
    public static void signInWith(Activity activity, int control, String account) {
        click(activity, control);
        // Takes the intent that the click started for a result and checks that it targets
        // SignInActivity. Delivering RESULT_OK with the account in EXTRA_ACCOUNT then reaches the
        // activity's onActivityResult.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(SignInActivity.EXTRA_ACCOUNT, account));
    }

    public static void waitForMobileNumberScreen(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(activity, R.id.LoginContainer) instanceof MobileNumberFragment;
            }
        });
    }

    /** Hands a reply that the stand-in never gives to the screen's own parser of it. */
    public static void parse(Object screen, String parser, Object reply) throws Exception {
        // getDeclaredMethod looks only on the screen's own class and needs the parameter type to
        // be exactly the reply's runtime class, such as JsonObject or String. setAccessible lets
        // private parsers be called.
        Method method = screen.getClass().getDeclaredMethod(parser, reply.getClass());
        method.setAccessible(true);
        method.invoke(screen, reply);
    }

    public static JsonObject call(String endpoint, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(EndPoints.BASE_URL + endpoint).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // Writing a body turns the HttpURLConnection request into a POST, while a null body leaves
        // a GET. The stream is closed before the reply is read.
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws an IOException for an error status, so only successful replies
        // reach the JSON parser.
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void register(String phone, String password, String firstName) throws Exception {
        // The email is the phone at example.com and the last name is always "Tester", which is why
        // TransactionsTest expects names such as "Ravi Tester". The reply is not checked.
        call("register", null, "{\"email\":\"" + phone + "@example.com\",\"password\":\"" + password
                + "\",\"first_name\":\"" + firstName + "\",\"last_name\":\"Tester\",\"phone\":\"" + phone
                + "\",\"country_code\":\"91\"}");
    }

    /** Signs in as the app does and stores the session and profile under the app's keys. */
    public static String signIn(Context context, String phone, String password) throws Exception {
        // Reads token and user from the login reply's data object. The stored phone is the
        // argument, while the other profile fields come from the user record.
        JsonObject data = call("login", null, "{\"phone\":\"" + phone + "\",\"password\":\"" + password + "\"}")
                .getAsJsonObject("data");
        JsonObject user = data.getAsJsonObject("user");
        String token = data.get("token").getAsString();
        SharedPreferencesUtils.setParam(context, "com.provenlogic.SESSION_TOKEN", token);
        SharedPreferencesUtils.setParam(context, "com.provenlogic.USER_ID", user.get("_id").getAsString());
        SharedPreferencesUtils.setParam(context, "com.provenlogic.USER_FIRST_NAME", user.get("first_name").getAsString());
        SharedPreferencesUtils.setParam(context, "com.provenlogic.USER_LAST_NAME", user.get("last_name").getAsString());
        SharedPreferencesUtils.setParam(context, "com.provenlogic.EMAIL_ID", user.get("email").getAsString());
        SharedPreferencesUtils.setParam(context, "com.provenlogic.PHONE_NUMBER", phone);
        SharedPreferencesUtils.setParam(context, "com.provenlogic.COUNTRY_CODE", user.get("country_code").getAsString());
        // Stored as verified, as SignInTest does before signing in through the UI.
        SharedPreferencesUtils.setParam(context, "is_mobile_verified", "1");
        return token;
    }
}
