/*
 * Shows search results as car cards with class, name, feature labels and image, each holding a
 * nested RecyclerView of the child rows at the same index of childList. Every card takes its
 * rental plan text from the shared requestInfo. A tap on the card reports its position to the
 * activity. Amount taps inside a child list go through onclickAdapterInterface, which is rebuilt
 * on each bind and adds the parent row before calling amountClick. That listener must be rebuilt
 * before the child adapter is built, since the child adapter receives it.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.SearchResultActivity;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.Hashtable;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.MyViewHolder> {
    Context context;
    SearchResultActivity.onClickSearchResultInterface onClickSearchResultInterface;
    private final ArrayList<Hashtable<String, String>> list;
    /**
     * Each entry must be non-null, because binding calls size() on the entry at the row's
     * position.
     */
    private final ArrayList<ArrayList<Hashtable<String, String>>> childList;
    private final Hashtable<String, String> requestInfo;
    /**
     * A single field, not one per holder: it points to the child adapter built most recently, and
     * is null until the first row with children is bound.
     */
    private SearchResultChildAdapter sRCAdapter;
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    /**
     * Overwritten on every bind; each child adapter keeps the instance that was current when it
     * was built, and with it that bind's position.
     */
    private SearchResultAdapter.onClickSearchResultAdapterInterface onclickAdapterInterface;

    public SearchResultAdapter(Context context, ArrayList<Hashtable<String, String>> list, ArrayList<ArrayList<Hashtable<String, String>>> childList, Hashtable<String, String> requestInfo, SearchResultActivity.onClickSearchResultInterface onClickSearchResultInterface) {
        this.context = context;
        this.list = list;
        this.onClickSearchResultInterface = onClickSearchResultInterface;
        this.childList = childList;
        this.requestInfo = requestInfo;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutSearchResult, layoutCarsHolder;
        public MaterialCardView cardContent;
        public ImageView carClassImg;
        public TextView lblCarClass, lblCarName, lblRentalPlan, lblRentalPlanDesc, lblPassenger, lblBaggage, lblTransmission, lblAirCondition;
        public CircularProgressDrawable circularProgressDrawable;
        public RecyclerView recyclerViewChild;

        public MyViewHolder(View view) {
            super(view);
            layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
            layoutCarsHolder = view.findViewById(R.id.layoutCarsHolder);
            cardContent = view.findViewById(R.id.cardContent);
            carClassImg = view.findViewById(R.id.carClassImg);
            lblCarClass = view.findViewById(R.id.lblCarClass);
            lblCarName = view.findViewById(R.id.lblCarName);
            lblRentalPlan = view.findViewById(R.id.lblRentalPlan);
            lblRentalPlanDesc = view.findViewById(R.id.lblRentalPlanDesc);
            lblPassenger = view.findViewById(R.id.lblPassenger);
            lblBaggage = view.findViewById(R.id.lblBaggage);
            lblTransmission = view.findViewById(R.id.lblTransmission);
            lblAirCondition = view.findViewById(R.id.lblAirCondition);
            circularProgressDrawable = CommonFunctions.initCircularProgressDrawable((Activity) context);
            recyclerViewChild = view.findViewById(R.id.recyclerViewChild);
        }
    }

    @NonNull
    @Override
    public SearchResultAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
        return new SearchResultAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultAdapter.MyViewHolder holder, int position) {
        // Holders are never recycled; a holder bound again fills its own child view.
        holder.setIsRecyclable(false);
        holder.lblRentalPlan.setText(requestInfo.get("rentalPlan"));
        holder.lblRentalPlanDesc.setText(requestInfo.get("rentalPlanDesc"));
        holder.lblCarClass.setText(list.get(position).get("carClass"));
        holder.lblCarName.setText(list.get(position).get("carName"));
        holder.lblPassenger.setText(list.get(position).get("passengerQuantity"));
        holder.lblBaggage.setText(list.get(position).get("baggageQuantity"));
        holder.lblTransmission.setText(list.get(position).get("transmissionType"));
        holder.lblAirCondition.setText(list.get(position).get("airCondition"));
        // The image height is forced to list_imageview_xs_height on every bind, whatever the
        // layout sets.
        holder.carClassImg.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.list_imageview_xs_height);
        Glide.with(context).load(list.get(position).get("image")).fitCenter().placeholder(holder.circularProgressDrawable).into(holder.carClassImg);

        // Must come before the child adapter is built below. For example, binding position 2 makes
        // amount taps in that card's child list report list.get(2) as the parent row.
        initializeListeners(position);

        holder.layoutSearchResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSearchResultInterface.layoutClick(position);
            }
        });

        // Initialize the child RecyclerView for cars
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // A new layout manager is made on each bind and replaces the holder's previous one.
        holder.recyclerViewChild.setLayoutManager(layoutManager);

        // An empty child list only hides the nested view, leaving any adapter it had before in
        // place.
        if (childList.get(position).size() > 0) {
            sRCAdapter = new SearchResultChildAdapter(context, childList.get(position), requestInfo, onclickAdapterInterface);
            holder.recyclerViewChild.setAdapter(sRCAdapter);
            holder.recyclerViewChild.setVisibility(View.VISIBLE);
        } else {
            holder.recyclerViewChild.setVisibility(View.GONE);
        }

        // Refreshes the most recently built child adapter so it lays out the rows it was just
        // given.
        if (sRCAdapter != null) sRCAdapter.notifyDataSetChanged();
    }

    /**
     * The anonymous listener captures position, so list.get(position) is read at tap time and the
     * amount is passed through unchanged.
     */
    private void initializeListeners(int position) {
        onclickAdapterInterface = new onClickSearchResultAdapterInterface() {
            @Override
            public void amtClick(Hashtable<String, String> child, String amount) {
                onClickSearchResultInterface.amountClick(list.get(position), child, amount);
            }
        };
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Implemented inside this adapter and passed to each SearchResultChildAdapter, which calls
     * amtClick with the tapped child row and its amount.
     */
    public interface onClickSearchResultAdapterInterface {
        void amtClick(Hashtable<String, String> child, String amount);
    }
}
