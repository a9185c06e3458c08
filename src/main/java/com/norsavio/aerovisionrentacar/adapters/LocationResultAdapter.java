/*
 * Binds a list of rental location records, each a string-keyed table, to numbered cards in a
 * RecyclerView. Each card shows the name with its supplier, the address, the state and country,
 * the phone and, when present, the working hours. A tap reports the card's position to the
 * location result activity's callback.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.google.android.material.card.MaterialCardView;
import com.norsavio.aerovisionrentacar.LocationResultActivity;
import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.Hashtable;

public class LocationResultAdapter extends RecyclerView.Adapter<LocationResultAdapter.MyViewHolder> {
    /**
     * Cast to Activity when each holder builds its spinner, so it must be an Activity instance.
     */
    Context context;
    private final ArrayList<Hashtable<String, String>> list;
    LocationResultActivity.onClickLocationResultInterface onClickLocationResultInterface;

    public LocationResultAdapter(Context context, ArrayList<Hashtable<String, String>> list, LocationResultActivity.onClickLocationResultInterface onClickLocationResultInterface) {
        this.context = context;
        this.list = list;
        this.onClickLocationResultInterface = onClickLocationResultInterface;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutLocationResult;
        public MaterialCardView cardContent;
        public TextView txtName, txtAddress1, txtAddress2, txtTelephone, txtWorkingHour;
        public CircularProgressDrawable circularProgressDrawable;
        public MyViewHolder(View view) {
            super(view);
            layoutLocationResult = view.findViewById(R.id.layoutLocationResult);
            cardContent = view.findViewById(R.id.cardContent);
            txtName = view.findViewById(R.id.txtName);
            txtAddress1 = view.findViewById(R.id.txtAddress1);
            txtAddress2 = view.findViewById(R.id.txtAddress2);
            txtTelephone = view.findViewById(R.id.txtTelephone);
            txtWorkingHour = view.findViewById(R.id.txtWorkingHour);
            circularProgressDrawable = CommonFunctions.initCircularProgressDrawable((Activity) context);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, since RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_result_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Numbering is one-based: position 0 with name N and supplier S shows "1. N - (S)".
        String locName = (position+1) + ". "+list.get(position).get("name")+" - (" + list.get(position).get("supplier")+")";
        holder.txtName.setText(locName);
        holder.txtAddress1.setText(list.get(position).get("address"));
        // State and country are joined by a comma and a space.
        holder.txtAddress2.setText(list.get(position).get("state")+", "+list.get(position).get("country"));
        holder.txtTelephone.setText(context.getString(R.string.txt_telephone)+": "+list.get(position).get("phone"));
        // An empty string hides the hours line. Holders are reused, so both branches set
        // visibility.
        if (!list.get(position).get("workingHour").equals("")) {
            holder.txtWorkingHour.setVisibility(View.VISIBLE);
            holder.txtWorkingHour.setText(context.getString(R.string.txt_business_hour)+": "+list.get(position).get("workingHour"));
        } else {
            holder.txtWorkingHour.setVisibility(View.GONE);
        }

        holder.layoutLocationResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the position is passed, not the record's data.
                onClickLocationResultInterface.layoutLocationResultClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
