/*
 * Binds a list of transaction records to RecyclerView rows, inflating one item_transaction_row per
 * record. The constructor keeps the caller's list and activity. getItemCount reads the list size
 * and onBindViewHolder reads the record at each position, so the list is read again on every bind.
 * The record's type category picks the sign of the amount, the counterpart label and the icon,
 * which Glide loads through the held activity. One shared formatter renders each row's time stamp.
 */
package com.cydalio.app.paynow.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.models.TransactionDetail;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TransactionsListAdapter  extends RecyclerView.Adapter<TransactionsListAdapter.MyViewHolder>{

    private List<TransactionDetail> mTransactionDetails;
    private Activity mContext;
    /**
     * The pattern gives the abbreviated month, a two-digit day and year, then 12-hour time with an
     * AM/PM marker. One formatter instance serves every row.
     */
    DateTimeFormatter dtf = DateTimeFormat.forPattern("MMM dd, yy , h:mm a");


    /**
     * Looks up the row's child views once per inflated row, so binding a recycled row does no
     * further lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView typeIcon;
        public TextView amount, title, info, date, transactionId;

        public MyViewHolder(View view) {
            super(view);
            typeIcon = (ImageView) view.findViewById(R.id.type_icon);
            amount = (TextView) view.findViewById(R.id.amount);
            title = (TextView) view.findViewById(R.id.title);
            info = (TextView) view.findViewById(R.id.info);
            date = (TextView) view.findViewById(R.id.date);
            transactionId = (TextView) view.findViewById(R.id.id);
        }
    }


    /**
     * Holds the given list by reference, so later changes to it show only after the adapter is
     * notified.
     */
    public TransactionsListAdapter(java.util.List<TransactionDetail> transaction_details, Activity context) {
        this.mTransactionDetails = transaction_details;
        this.mContext = context;
    }

    @Override
    public TransactionsListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction_row, parent, false);

        return new TransactionsListAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TransactionsListAdapter.MyViewHolder holder, int position) {
        TransactionDetail mTransactiondetail = mTransactionDetails.get(position);
        holder.title.setText("Cash "+mTransactiondetail.getType());
        // 1: sent to another user, 2: received from another user, 3: money added to own wallet
        switch (mTransactiondetail.getTypeCat()){
            case 1:
                // An amount that prints as 25 shows as "- $25". Only category 1 gets the minus
                // sign; categories 2 and 3 both show a plus.
                holder.amount.setText("- $"+mTransactiondetail.getAmount());
                holder.info.setText("To: "+mTransactiondetail.getName());
                Glide.with(mContext).load(R.drawable.pay_dollar_currency).into(holder.typeIcon);
                break;
            case 2:
                holder.amount.setText("+ $"+mTransactiondetail.getAmount());
                holder.info.setText("From: "+mTransactiondetail.getName());
                Glide.with(mContext).load(R.drawable.money_accept_dollar_currency).into(holder.typeIcon);
                break;
            case 3:
                holder.amount.setText("+ $"+mTransactiondetail.getAmount());
                holder.info.setText("Self");
                Glide.with(mContext).load(R.drawable.add_money_dollar_currency).into(holder.typeIcon);
                break;
        }

        // The record's time stamp is printed with the shared pattern in the device's default
        // locale.
        holder.date.setText(dtf.print((mTransactiondetail.getTimeStamp())));
        holder.transactionId.setText("Order Id: "+ mTransactiondetail.getID());


    }

    @Override
    public int getItemCount() {
        return mTransactionDetails.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
