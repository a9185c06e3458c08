/*
 * Binds a list of code rows, each a map with a code and a description, to a RecyclerView and
 * passes row taps to the CdpPcActivity callback. The list is kept by reference, so the caller must
 * call a notify method after changing it.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.CdpPcActivity;
import com.norsavio.aerovisionrentacar.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Recycler adapter for a CDP or promo code list, read by the keys "code" and "description"; a row
 * tap reports its position and code.
 */
public class CdpPcAdapter extends RecyclerView.Adapter<CdpPcAdapter.MyViewHolder> {
    private final ArrayList<HashMap<String, String>> list;
    Context context;
    /**
     * Receives each row tap; it must be non-null before any row is tapped.
     */
    CdpPcActivity.onClickCdpPcInterface onClickCdpPcInterface;

    public CdpPcAdapter(Context context, ArrayList<HashMap<String, String>> list, CdpPcActivity.onClickCdpPcInterface onClickCdpPcInterface) {
        this.context = context;
        this.list = list;
        this.onClickCdpPcInterface = onClickCdpPcInterface;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutCdpPc;
        public TextView lblCode, lblDescription;

        public MyViewHolder(View view) {
            super(view);
            layoutCdpPc = view.findViewById(R.id.layoutCdpPc);
            lblCode = view.findViewById(R.id.lblCode);
            lblDescription = view.findViewById(R.id.lblDescription);
        }
    }

    @NonNull
    @Override
    public CdpPcAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cdp_pc_list_item, parent, false);
        return new CdpPcAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CdpPcAdapter.MyViewHolder holder, int position) {
        // A missing key gives null from the map, which TextView shows as empty text.
        holder.lblCode.setText(list.get(position).get("code"));
        holder.lblDescription.setText(list.get(position).get("description"));
        // The listener is reset on each bind, so a recycled row reports its new position and code,
        // not those of the row it showed before.
        holder.layoutCdpPc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is read again at tap time from the list at the bound position.
                onClickCdpPcInterface.layoutClick(position, list.get(position).get("code"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
