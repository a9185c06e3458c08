/*
 * Feeds a Spinner whose entries each show a provider name with an image loaded by Glide, taking
 * the name and image URL from two lists at the same index. The collapsed view and the dropdown
 * rows both come from getCustomView.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norsavio.aerovisionrentacar.R;

import java.util.ArrayList;

public class ProviderSpinnerAdapter extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> providers;
    private ArrayList<String> providerImgs;

    public ProviderSpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> providers, ArrayList<String> providerImgs) {
        // The superclass gets the providers list, so the entry count and getItem come from it;
        // providerImgs must therefore be at least as long, or getCustomView throws
        // IndexOutOfBoundsException.
        super(context, R.layout.provider_dropdown, R.id.spinnerTextView, providers);
        this.context = context;
        this.providers = providers;
        this.providerImgs = providerImgs;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so a new row is inflated on every call rather than reused.
        View row = inflater.inflate(R.layout.provider_dropdown, parent, false);
        TextView textView = row.findViewById(R.id.spinnerTextView);
        textView.setText(providers.get(position));

        ImageView imageView = row.findViewById(R.id.spinnerImages);
        // Only entry 0 has its image height set to default_provider_height; since rows are never
        // reused, the other entries keep the height from the layout.
        if(position == 0)
            imageView.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.default_provider_height);
        Glide.with(context).load(providerImgs.get(position)).into(imageView);

        return row;
    }
}
