/*
 * Lists one car's supplier rates in a RecyclerView, each map being a child row built by
 * SearchResultActivity. onBindViewHolder formats the amount label and wires the amount button,
 * which hands the row's map and the shown label to the SearchResultAdapter callback.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Recycler adapter for one car's rates: each row shows the supplier, the payment type (PREPAY or
 * POD) and the amount, and an amount tap reports the rate with its amount.
 */
public class SearchResultChildAdapter extends RecyclerView.Adapter<SearchResultChildAdapter.MyViewHolder> {
    private final ArrayList<Hashtable<String, String>> childList;
    Context context;
    Hashtable<String, String> requestInfo;
    SearchResultAdapter.onClickSearchResultAdapterInterface onClickAdapterInterface;

    public SearchResultChildAdapter(Context context, ArrayList<Hashtable<String, String>> childList, Hashtable<String, String> requestInfo, SearchResultAdapter.onClickSearchResultAdapterInterface onClickAdapterInterface) {
        this.context = context;
        this.childList = childList;
        this.requestInfo = requestInfo;
        this.onClickAdapterInterface = onClickAdapterInterface;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView lblSupplier, lblRateType;
        public Button btnAmount;

        public MyViewHolder(View view) {
            super(view);
            lblSupplier = view.findViewById(R.id.lblSupplier);
            lblRateType = view.findViewById(R.id.lblRateType);
            btnAmount = view.findViewById(R.id.btnAmount);
        }
    }

    @NonNull
    @Override
    public SearchResultChildAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_child_item, parent, false);
        return new SearchResultChildAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultChildAdapter.MyViewHolder holder, int position) {
        final Hashtable<String, String> child = childList.get(position);
        // The label uses the estimated amount and currency, not amount or dueAmount:
        // estimatedAmount 120.50 with currency USD gives "120.50 USD". A missing key shows as the
        // word null.
        final String amount = child.get("estimatedAmount") + " " + child.get("currency");

        holder.lblSupplier.setText(child.get("supplier"));
        // Only an exact PREPAY shows the prepay text; POD or any other value falls to the
        // pay-at-counter text.
        holder.lblRateType.setText(context.getString("PREPAY".equals(child.get("type")) ? R.string.prepay : R.string.pay_at_counter));
        holder.btnAmount.setText(amount);
        holder.btnAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // child and amount are final locals, so each listener reports the row it was bound
                // with, and a recycled button gets a new listener on rebind.
                onClickAdapterInterface.amtClick(child, amount);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the child list's size; for a car from SearchResultActivity, that is
        // twice its supplier count.
        return childList.size();
    }
}
