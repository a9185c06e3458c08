/*
 * Shows one remote image per row in a RecyclerView, loading each URL with Glide as the row is
 * bound.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;

/**
 * Recycler adapter for the offer images; each row loads one image URL.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.MyViewHolder> {
    private final ArrayList<String> itemImageUrls;
    private final Activity activity;

    /**
     * The list is not copied, and its size drives getItemCount.
     */
    public OffersAdapter(Activity activity, ArrayList<String> itemImageUrls) {
        this.activity = activity;
        this.itemImageUrls = itemImageUrls;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgOffer;

        public MyViewHolder(View view) {
            super(view);
            imgOffer = view.findViewById(R.id.imgOffer);
        }
    }

    @NonNull
    @Override
    public OffersAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.offers_list_item, parent, false);
        return new OffersAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OffersAdapter.MyViewHolder holder, int position) {
        // Glide bound to the activity stops requests when the activity is destroyed. Loading into
        // the same ImageView replaces any earlier request from a recycled row, so a stale image
        // does not land on it. fitCenter scales the image to fit inside the view while keeping its
        // aspect ratio, and a circular spinner shows until the image arrives.
        Glide.with(activity).load(itemImageUrls.get(position)).fitCenter()
                .placeholder(CommonFunctions.initCircularProgressDrawable(activity)).into(holder.imgOffer);
    }

    @Override
    public int getItemCount() {
        return itemImageUrls.size();
    }
}
