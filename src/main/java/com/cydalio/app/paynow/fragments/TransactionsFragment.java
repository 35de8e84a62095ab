/*
 * Shows the signed-in user's transactions in a RecyclerView, loading the first page when the view
 * is created and further pages when the user scrolls to the bottom. mTransactionDetails is created
 * once in onCreate, shared with the adapter, and only ever appended to by
 * parseTransactionResponse, which then notifies the adapter. Each response's "paging" object sets
 * morePages and nextPageUrl for the next fetch. isLoadingData keeps a scroll from starting a
 * second request while one is running. Both requests send the stored session token as a bearer
 * Authorization header.
 */
package com.cydalio.app.paynow.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.adapters.TransactionsListAdapter;
import com.cydalio.app.paynow.models.TransactionDetail;
import com.cydalio.app.paynow.networking.EndPoints;
import com.cydalio.app.paynow.utils.Const;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment {

    private final String TAG = "TransactionsFragment";
    private TransactionsListAdapter transactionsListAdapter;
    private RecyclerView recyclerView;
    private TextView no_transactions;
    private List<TransactionDetail> mTransactionDetails;
    private ProgressBar mProgressBar;

    /**
     * Timestamps use this pattern, and the UTC zone is attached at parse time.
     */
    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    private int START = 0, incrementRate = 10;
    /**
     * isMoreDataAvailable starts false and is set only by a parsed response, so scrolling cannot
     * request more before the first page arrives.
     */
    private boolean isMoreDataAvailable = false, isLoadingData = false;
    /**
     * The next page is fetched only when both of these come from the last response: morePages true
     * and a non-empty nextPageUrl.
     */
    boolean morePages = false;
    String nextPageUrl = "";


    /**
     * The arguments bundle is empty, but it is attached so setArguments has already been called.
     */
    public static TransactionsFragment newInstance() {
        TransactionsFragment transactionsFragment = new TransactionsFragment();
        Bundle bundle = new Bundle();
        transactionsFragment.setArguments(bundle);
        return transactionsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the list here rather than in onCreateView keeps loaded rows when only the view
        // is recreated.
        mTransactionDetails = new ArrayList<TransactionDetail>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transactions, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        no_transactions = (TextView) view.findViewById(R.id.no_transactions);

        recyclerView = (RecyclerView) view.findViewById(R.id.transactions_recycler_view);
        // This must run before getTransactions, because parsing notifies transactionsListAdapter,
        // which is created here.
        setUpRecyclerView();

        // The first page is fetched only while the list is empty, so a recreated view reuses what
        // was already loaded.
        if (mTransactionDetails.size() == 0)
            getTransactions();

        return view;
    }

    private void setUpRecyclerView() {
        // The adapter holds the same list instance, so rows appended later appear after
        // notifyDataSetChanged.
        transactionsListAdapter = new TransactionsListAdapter(mTransactionDetails, getActivity());

        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(transactionsListAdapter);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls (dy <= 0) never trigger paging.
                if (dy > 0) //check for scroll down
                {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    // True once the last item is on screen. For example, with 10 items, the first
                    // visible at position 4 and 6 visible, 6 + 4 >= 10.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Requires no request in flight and a non-empty last page.
                        if (!isLoadingData && isMoreDataAvailable) {
                            START = START + incrementRate;
                            getTransactionsNextPage();
                        }
                    }
                }
            }
        });
    }


    private void getTransactions() {

        // Set before the request starts, so the scroll listener cannot start an overlapping fetch.
        isLoadingData = true;

        String userToken = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.SESSION_TOKEN", "");
        if (userToken.isEmpty())
            userToken = null;

        mProgressBar.setVisibility(View.VISIBLE);

        Ion.with(getActivity())
                .load(EndPoints.transactionsUrl)
                .setHeader("Authorization", "Bearer " + userToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The flag is cleared and the spinner hidden even on failure, so a later
                        // scroll can try again.
                        mProgressBar.setVisibility(View.GONE);
                        isLoadingData = false;
                        if (result != null)
                            parseTransactionResponse(result.toString());
                        else if (isAdded())
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void getTransactionsNextPage() {
        // Does nothing when the server reported no further pages or gave no URL.
        if (morePages && !nextPageUrl.isEmpty()) {
            isLoadingData = true;

            String userToken = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.SESSION_TOKEN", "");
            if (userToken.isEmpty())
                userToken = null;

            mProgressBar.setVisibility(View.VISIBLE);

            Ion.with(getActivity())
                    .load(nextPageUrl)
                    .setHeader("Authorization", "Bearer " + userToken)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            mProgressBar.setVisibility(View.GONE);
                            isLoadingData = false;
                            if (result != null)
                                parseTransactionResponse(result.toString());
                            else if (isAdded())
                                Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Appends each transaction in the page to mTransactionDetails and never clears it. A false or
     * missing status takes the else branch. A missing response, paging or transactions key throws
     * JSONException, which is caught below.
     */
    private void parseTransactionResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optBoolean(Const.Params.STATUS_CODE)) {
                Log.d(TAG, jsonObject.toString(4));

                JSONObject responseObject = jsonObject.getJSONObject(Const.Params.RESPONSE);
                JSONObject pagingObject = responseObject.getJSONObject("paging");
                // The defaults false and "" stop paging when the keys are absent.
                morePages = pagingObject.optBoolean("more_pages", false);
                nextPageUrl = pagingObject.optString("next_page_url", "");

                JSONArray transactionsJsonArray = responseObject
                        .getJSONArray("transactions");
                // An empty page turns off the scroll trigger even if morePages is true.
                if (transactionsJsonArray.length() == 0)
                    isMoreDataAvailable = false;
                else
                    isMoreDataAvailable = true;

                for (int i = 0; i < transactionsJsonArray.length(); i++) {
                    JSONObject transactionObject = transactionsJsonArray.getJSONObject(i);
                    TransactionDetail mTransactionDetail = new TransactionDetail();
                    mTransactionDetail.setID(transactionObject.optString(Const.Params.ORDER_ID));
                    mTransactionDetail.setName(transactionObject.optString(Const.Params.OTHER_USER_NAME));
                    mTransactionDetail.setMobileNo(transactionObject.optString(Const.Params.OTHER_MOBILE_NUMBER));
                    mTransactionDetail.setType(transactionObject.optString(Const.Params.TRANSACTION_TYPE));
                    mTransactionDetail.setAmount(transactionObject.optDouble(Const.Params.AMOUNT));
                    mTransactionDetail.setStatus(transactionObject.optString(Const.Params.STATUS));
                    mTransactionDetail.setRemarks(transactionObject.optString(Const.Params.REMARKS));

                    // Timestamps arrive in UTC and are shown in the device's zone
                    DateTimeFormatter utcFormatter = formatter.withZone(DateTimeZone.UTC);
                    // Each timestamp must match yyyy-MM-dd HH:mm:ss. Otherwise Joda throws
                    // IllegalArgumentException, which the catch below takes too.
                    DateTime dt = utcFormatter.parseDateTime(transactionObject.optString(Const.Params.TIMESTAMP));
                    // The parsed instant is shifted to the device zone; for example, 10:00:00 UTC
                    // becomes 15:30 on a device set to UTC+05:30.
                    DateTime ldt = dt.withZone(DateTimeZone.getDefault());
                    mTransactionDetail.setTimeStamp(ldt);
                    mTransactionDetail.setGateway(transactionObject.optString(Const.Params.GATEWAY));

                    mTransactionDetails.add(mTransactionDetail);
                }

                // Visibility depends on the whole list, not on this page, so an empty later page
                // keeps earlier rows shown.
                if (mTransactionDetails.isEmpty()) {
                    no_transactions.setVisibility(View.VISIBLE);
                } else {
                    no_transactions.setVisibility(View.GONE);
                }
                transactionsListAdapter.notifyDataSetChanged();
            } else {
                // A false or missing status shows the empty-state text and leaves any rows already
                // in the list as they are.
                no_transactions.setVisibility(View.VISIBLE);
            }
        } catch (JSONException | IllegalArgumentException e1) {
            // If an exception interrupts the loop, rows already appended from that page stay in
            // the list, but the adapter is not notified here.
            e1.printStackTrace();
        }
    }

}
