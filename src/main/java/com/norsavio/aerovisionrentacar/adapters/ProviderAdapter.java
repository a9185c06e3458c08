/*
 * Binds a list of provider rows, each a string map, into a RecyclerView of cards that show the
 * provider name and a logo loaded with Glide. Only the first row shows the preferred-provider
 * marker. Tapping a row's text-and-image area sends its position and "providerCode" to the
 * callback the activity supplies. The adapter keeps the caller's list reference rather than a
 * copy, so positions always index that same list.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.norsavio.aerovisionrentacar.ProviderActivity;
import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.Hashtable;

public class ProviderAdapter extends RecyclerView.Adapter<ProviderAdapter.MyViewHolder> {
    /**
     * Each row is read by the keys "providerName", "providerLogo" and "providerCode"; a missing
     * key yields null, which is passed on as is.
     */
    private final ArrayList<Hashtable<String, String>> list;
    Context context;
    ProviderActivity.onClickProviderInterface onClickProviderInterface;

    public ProviderAdapter(Context context, ArrayList<Hashtable<String, String>> list, ProviderActivity.onClickProviderInterface onClickProviderInterface) {
        this.context = context;
        this.list = list;
        this.onClickProviderInterface = onClickProviderInterface;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutTextImg, layoutPreferredProvider;
        public MaterialCardView cardContent;
        public ImageView imgProvider;
        public TextView lblProviderName;
        public CircularProgressDrawable circularProgressDrawable;

        public MyViewHolder(View view) {
            super(view);
            layoutTextImg = view.findViewById(R.id.layoutTextImg);
            layoutPreferredProvider = view.findViewById(R.id.layoutPreferredProvider);
            cardContent = view.findViewById(R.id.cardContent);
            imgProvider = view.findViewById(R.id.imgProvider);
            lblProviderName = view.findViewById(R.id.lblProviderName);
            // The context is cast to Activity, so building a holder throws ClassCastException if
            // the adapter was given any other context; each holder gets its own spinner for use as
            // the Glide placeholder.
            circularProgressDrawable = CommonFunctions.initCircularProgressDrawable((Activity) context);
        }
    }

    @NonNull
    @Override
    public ProviderAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_provider_list, parent, false);
        return new ProviderAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProviderAdapter.MyViewHolder holder, int position) {

        // The else branch is needed because a holder first bound at position 0 can be reused
        // further down with the marker still visible.
        if (position > 0) holder.layoutPreferredProvider.setVisibility(View.GONE);
        else holder.layoutPreferredProvider.setVisibility(View.VISIBLE);

        holder.lblProviderName.setText(list.get(position).get("providerName"));
        // The placeholder spinner shows until the logo loads into imgProvider; fitCenter scales it
        // to fit without cropping.
        Glide.with(context).load(list.get(position).get("providerLogo")).fitCenter().placeholder(holder.circularProgressDrawable).into(holder.imgProvider);

        holder.layoutTextImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position and code are the values captured when this row was last bound, not read
                // again at tap time.
                onClickProviderInterface.layoutClick(position, list.get(position).get("providerCode"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
