/*
 * Lists rental plans as radio-button rows, pairing the plan at each index of list with the rate at
 * the same index of listRates. A null rate shows "Loading..." with the radio disabled, a rate
 * whose "tmpCarId" is "0" shows N/A, and any other rate shows amount, currency and an estimated
 * total. The checked state is read at bind time from the plan's "selected" value. Tapping the
 * radio reports the position and plan name to the activity callback; the adapter itself never
 * unchecks other rows.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.google.android.material.card.MaterialCardView;
import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.RentalPlanRateActivity;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class RentalPlanRateAdapter extends RecyclerView.Adapter<RentalPlanRateAdapter.MyViewHolder> {
    /**
     * Plans are read by the keys "name", "description" and, optionally, "selected". Binding
     * indexes listRates by the same position, so it must be at least as long as list, since
     * getItemCount counts only list.
     */
    private final ArrayList<Hashtable<String, String>> list;
    private final ArrayList<HashMap<String, String>> listRates;
    Context context;
    RentalPlanRateActivity.onClickRentalPlanRateInterface onClickRentalPlanRateInterface;

    public RentalPlanRateAdapter(Context context, ArrayList<Hashtable<String, String>> list, ArrayList<HashMap<String, String>> listRates, RentalPlanRateActivity.onClickRentalPlanRateInterface onClickRentalPlanRateInterface) {
        this.context = context;
        this.list = list;
        this.listRates = listRates;
        this.onClickRentalPlanRateInterface = onClickRentalPlanRateInterface;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutRentalPlans;
        public MaterialCardView cardContent;
        public RadioButton rateRadio;
        public TextView lblRentalPlanDesc, lblAmount, lblTotalAmount;
        public CircularProgressDrawable circularProgressDrawable;

        public MyViewHolder(View view) {
            super(view);
            layoutRentalPlans = view.findViewById(R.id.layoutRentalPlans);
            cardContent = view.findViewById(R.id.cardContent);
            lblRentalPlanDesc = view.findViewById(R.id.lblRentalPlanDesc);
            lblAmount = view.findViewById(R.id.lblAmount);
            lblTotalAmount = view.findViewById(R.id.lblTotalAmount);
            rateRadio = view.findViewById(R.id.rateRadio);
            // The context must be an Activity, or building a holder throws ClassCastException.
            circularProgressDrawable = CommonFunctions.initCircularProgressDrawable((Activity) context);
        }
    }

    @NonNull
    @Override
    public RentalPlanRateAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rental_plan_rate_list_item, parent, false);
        return new RentalPlanRateAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RentalPlanRateAdapter.MyViewHolder holder, int position) {
        holder.rateRadio.setText(list.get(position).get("name"));
        holder.lblRentalPlanDesc.setText(list.get(position).get("description"));
        // Rates fill in by index, so a plan whose rate is still null shows a loading state with
        // its radio disabled until the rate arrives.
        if(listRates.get(position) != null) {
            // The colour is set only when a rate exists; the loading branch leaves whatever colour
            // the holder last had.
            holder.lblAmount.setTextColor(Color.BLACK);
            // A "tmpCarId" of "0" means no rate: it shows N/A, hides the total and disables the
            // radio; a missing key throws NullPointerException.
            if(listRates.get(position).get("tmpCarId").equals("0")) {
                holder.lblAmount.setText("N/A");
                holder.rateRadio.setEnabled(false);
                holder.lblTotalAmount.setVisibility(View.GONE);
            }
            else {
                // Values are joined as plain strings: amount "45.00", currency "USD" and
                // estimatedAmount "135.00" give "45.00 USD" and "Total 135.00 USD". A missing key
                // prints the word "null".
                holder.lblAmount.setText(listRates.get(position).get("amount") + " " + listRates.get(position).get("currency"));
                holder.rateRadio.setEnabled(true);
                holder.lblTotalAmount.setVisibility(View.VISIBLE);
                holder.lblTotalAmount.setText("Total " + listRates.get(position).get("estimatedAmount") + " " + listRates.get(position).get("currency"));
            }
        }
        else {
            // The loading branch clears the total's text but leaves its visibility as it was, so a
            // holder reused after an N/A row keeps the total hidden.
            holder.lblAmount.setText("Loading...");
            holder.lblTotalAmount.setText("");
            holder.rateRadio.setEnabled(false);
        }
        // Both else branches set false explicitly because a reused holder keeps its previous
        // checked state; a missing key or any value other than "YES" gives an unchecked radio.
        if(list.get(position).containsKey("selected"))
            if(list.get(position).get("selected").equals("YES"))
                holder.rateRadio.setChecked(true);
            else holder.rateRadio.setChecked(false);
        else holder.rateRadio.setChecked(false);

        // Clicking a RadioButton checks it before this listener runs, so it looks checked until
        // the row is rebound from the "selected" values.
        holder.rateRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickRentalPlanRateInterface.btnRadioClick(position, list.get(position).get("name"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
