/*
 * Tests the transaction list of MainActivity against the shared server. Accounts and payments are
 * created over HTTP, TestApi.signIn stores a session, and then MainActivity is set up. Its
 * RecyclerView is polled until it holds the expected number of rows and the progress view is gone.
 * The row texts, the empty-history text and paging on scroll are then checked.
 */
package com.cydalio.app.paynow;

import static com.cydalio.app.paynow.TestApi.call;
import static com.cydalio.app.paynow.TestApi.newPhone;
import static com.cydalio.app.paynow.TestApi.parse;
import static com.cydalio.app.paynow.TestApi.register;
import static com.cydalio.app.paynow.TestApi.shown;
import static com.cydalio.app.paynow.TestApi.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydalio.app.paynow.activities.MainActivity;
import com.google.gson.JsonObject;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    /**
     * Two fresh numbers for each test instance, so every test's history starts empty on the shared
     * server.
     */
    private final String me = newPhone(), other = newPhone();
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Logs the payer in for a token and pays over HTTP; every account in these tests uses
     * "secret123".
     */
    private void pay(String from, String to, String amount) throws Exception {
        String token = call("login", null, "{\"phone\":\"" + from + "\",\"password\":\"secret123\"}")
                .getAsJsonObject("data").get("token").getAsString();
        call("pay", token, "{\"receiver_phone\":\"" + to + "\",\"amount\":\"" + amount + "\",\"remarks\":\"tea\"}");
    }

    private void openMainAs(String phone) throws Exception {
        // The session is stored before MainActivity is set up, so the activity, created next,
        // finds a signed-in user.
        TestApi.signIn(RuntimeEnvironment.getApplication(), phone, "secret123");
        activity = Robolectric.setupActivity(MainActivity.class);
        list = (RecyclerView) activity.findViewById(R.id.transactions_recycler_view);
    }

    private void waitForRows(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts are needed: a matching count alone could pass while loading is still
                // in progress.
                return list.getAdapter().getItemCount() == count && activity.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });
    }

    private String text(int row, int id) {
        // Measures the list and lays it out 4000 px tall so view holders are bound for the rows
        // read. findViewHolderForAdapterPosition gives null for a row that is not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @After
    public void resetZone() {
        // Joda-Time's default zone is JVM-wide and one test changes it, so it is put back to UTC
        // after every test.
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @Test
    public void rowsShowWhatWasPaidAndReceivedInTheLocalZone() throws Exception {
        register(me, "secret123", "Asha");
        register(other, "secret123", "Ravi");
        pay(me, other, "25");
        pay(other, me, "10.5");
        // The zone is set before the activity opens so that dates are formatted in it. Rows are
        // expected newest first: the 10.5 received at row 0 and the 25 sent at row 1, with amounts
        // shown as decimals.
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kolkata"));
        openMainAs(me);
        waitForRows(2);

        assertEquals("Cash Received", text(0, R.id.title));
        assertEquals("+ $10.5", text(0, R.id.amount));
        assertEquals("From: Ravi Tester", text(0, R.id.info));
        assertEquals("Cash Sent", text(1, R.id.title));
        assertEquals("- $25.0", text(1, R.id.amount));
        assertEquals("To: Ravi Tester", text(1, R.id.info));
        // Signs in again for a token and takes the sent row from the server's own list. The
        // expected date is its UTC timestamp converted to Asia/Kolkata and formatted in the row's
        // pattern.
        JsonObject sent = call("transactions", TestApi.signIn(activity, me, "secret123"), null)
                .getAsJsonObject("response").getAsJsonArray("transactions").get(1).getAsJsonObject();
        assertEquals(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC().parseDateTime(sent.get("timestamp").getAsString())
                .withZone(DateTimeZone.forID("Asia/Kolkata")).toString("MMM dd, yy , h:mm a"), text(1, R.id.date));
        assertEquals("Order Id: " + sent.get("order_id").getAsString(), text(1, R.id.id));
    }

    @Test
    public void anEmptyHistoryShowsTheEmptyTextAndAPageWithoutATimestampLeavesIt() throws Exception {
        register(me, "secret123", "Asha");
        openMainAs(me);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.no_transactions).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, list.getAdapter().getItemCount());

        // This page's paging object has no timestamp, and its parser takes a String. Its row is
        // expected to stay unadded, so the empty text remains visible.
        parse(shown(activity, R.id.FragmentContainer), "parseTransactionResponse", "{\"status\":true,\"response\":{\"paging\":{},"
                + "\"transactions\":[{\"order_id\":\"PN1\",\"transaction_type\":\"Sent\",\"amount\":5}]}}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_transactions).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilThereIsNone() throws Exception {
        register(me, "secret123", "Asha");
        register(other, "secret123", "Ravi");
        // Twelve payments of 1 to 12. The first page holds 10 rows, newest first, so row 0 shows
        // 12.0.
        for (int i = 1; i <= 12; i++)
            pay(me, other, String.valueOf(i));
        openMainAs(me);
        waitForRows(10);
        assertEquals("- $12.0", text(0, R.id.amount));

        // A shorter layout lets the list scroll. Scrolling far past the end loads the next page of
        // two rows, which ends with 1.0.
        list.layout(0, 0, 480, 800);
        list.scrollBy(0, 100000);
        waitForRows(12);
        assertEquals("- $1.0", text(11, R.id.amount));

        // Scrolling back and to the end again gives another load a chance to start, and the sleep
        // allows for it. The count must still be 12, since no further page exists.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        Thread.sleep(300);
        waitForRows(12);
    }
}
