/*
 * Turns a list of reservation records, each a string-keyed table, into dashboard cards in a
 * RecyclerView. Each bind reads the record at its position and shows one of two views. When the
 * record's "detailAvail" flag is "yes" it shows an expanded view with logos, renter and rental
 * plan details and a tax breakdown table built from a JSON array; otherwise it shows a compact
 * summary. Reservation status, payment type and the signed-in user's group decide which action
 * buttons appear. Clicks go to the dashboard activity's callback interface with the position and
 * record ids. The one exception is a tap on the expanded view, which rewrites the record's flag
 * and refreshes the list to collapse it.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.norsavio.aerovisionrentacar.DashboardActivity;
import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.MyViewHolder> {


    /**
     * Used for strings, dimensions and Glide loads, and cast to Activity for the spinner and the
     * user group lookup, so it must be an Activity instance.
     */
    Context context;
    /**
     * Held by reference, not copied. Later edits to this list made elsewhere are seen here and
     * need a notify call, and the collapse click below also writes into it.
     */
    private final ArrayList<Hashtable<String, String>> list;
    /**
     * Receives every click except the tap on the expanded view, which this adapter handles itself.
     */
    DashboardActivity.onClickDashboardInterface onClickDashboardInterface;


    public DashboardAdapter(Context context, ArrayList<Hashtable<String, String>> list, DashboardActivity.onClickDashboardInterface onClickDashboardInterface) {
        this.context = context;
        this.list = list;
        this.onClickDashboardInterface = onClickDashboardInterface;
    }

    /**
     * Declared as an inner class so its constructor can reach the adapter's context.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layoutReservation, resLayout, resLayoutExpanded;
        public MaterialCardView cardContent;
        public ImageView carImg;
        public TextView txtConfirmationNo, txtLastName, txtPickUp, txtReturn, txtCarCompany, txtCancelled;
        private Button btnBookmarkRemove, btnPdf, btnShare, btnClear, btnNotify, btnApproveVoucher, btnReceipt;
        public ImageView expResCarImg, imgCarCompany, imgProvider;
        public TextView txtConfirmation, txtRenterInfo, txtVoucher, txtAgency, txtCancelPolicy, txtReservedCar, txtPkUp, txtRet, txtRentalPlan, txtRentalPlanDesc, txtExtra, txtTotalDue, lblTotalPrepaidPodTxt, lblTotalPrepayPodAmt, lblTotalDueAmt;
        public TableLayout layoutTableTotal, layoutTableDetail;
        public CircularProgressDrawable circularProgressDrawable;

        public MyViewHolder(View view) {
            super(view);

            // The lookups run once per holder and bind only sets contents and visibility. A
            // recycled holder keeps whatever the previous bind left unless the next bind sets it
            // again.
            layoutReservation = view.findViewById(R.id.layoutReservation);
            resLayout = view.findViewById(R.id.resLayout);
            resLayoutExpanded = view.findViewById(R.id.resLayoutExpanded);

            cardContent = view.findViewById(R.id.cardContent);
            carImg = view.findViewById(R.id.carImg);
            txtConfirmationNo = view.findViewById(R.id.txtConfirmationNo);
            txtLastName = view.findViewById(R.id.txtLastName);
            txtPickUp = view.findViewById(R.id.txtPickUp);
            txtReturn = view.findViewById(R.id.txtReturn);
            txtCarCompany = view.findViewById(R.id.txtCarCompany);
            txtCancelled = view.findViewById(R.id.txtCancelled);
            btnPdf = view.findViewById(R.id.btnPdf);
            btnShare = view.findViewById(R.id.btnShare);
            btnClear = view.findViewById(R.id.btnClear);
            btnNotify = view.findViewById(R.id.btnNotify);
            btnApproveVoucher = view.findViewById(R.id.btnApproveVoucher);
            btnReceipt = view.findViewById(R.id.btnReceipt);

            expResCarImg = view.findViewById(R.id.expResCarImg);
            imgCarCompany = view.findViewById(R.id.imgCarCompany);
            imgProvider = view.findViewById(R.id.imgProvider);
            txtConfirmation = view.findViewById(R.id.txtConfirmation);
            txtRenterInfo = view.findViewById(R.id.txtRenterInfo);
            txtVoucher = view.findViewById(R.id.txtVoucher);
            txtAgency = view.findViewById(R.id.txtAgency);
            txtCancelPolicy = view.findViewById(R.id.txtCancelPolicy);
            txtReservedCar = view.findViewById(R.id.txtReservedCar);
            txtPkUp = view.findViewById(R.id.txtPkUp);
            txtRet = view.findViewById(R.id.txtRet);
            txtRentalPlan = view.findViewById(R.id.txtRentalPlan);
            txtRentalPlanDesc = view.findViewById(R.id.txtRentalPlanDesc);
            txtExtra = view.findViewById(R.id.txtExtra);
            txtTotalDue = view.findViewById(R.id.txtTotalDue);

            lblTotalPrepaidPodTxt = view.findViewById(R.id.lblTotalPrepaidPodTxt);
            lblTotalPrepayPodAmt = view.findViewById(R.id.lblTotalPrepayPodAmt);
            lblTotalDueAmt = view.findViewById(R.id.lblTotalDueAmt);
            layoutTableTotal = view.findViewById(R.id.layoutTableTotal);
            layoutTableDetail = view.findViewById(R.id.layoutTableDetail);

            // Each holder gets its own spinner, and all four image loads of that card share it as
            // their placeholder.
            circularProgressDrawable = CommonFunctions.initCircularProgressDrawable((Activity) context);

        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with attachToRoot false, since RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_list_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        // Each side reads "date | time | location": pickupDate A, pickupTime B and pickupLocation
        // C give "A | B | C". A missing key shows as "null" through string concatenation.
        String pickUp = list.get(position).get("pickupDate") + " | " + list.get(position).get("pickupTime") + " | " + list.get(position).get("pickupLocation");
        String ret = list.get(position).get("returnDate") + " | " + list.get(position).get("returnTime") + " | " + list.get(position).get("returnLocation");

        holder.txtConfirmationNo.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.confirmation) + ":", list.get(position).get("reservationNumber")));
        holder.txtLastName.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.last_name) + ":", list.get(position).get("lastName")));
        holder.txtPickUp.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.pickup) + ":", pickUp));
        holder.txtReturn.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.returns) + ":", ret));
        holder.txtCarCompany.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.car_company) + ":", list.get(position).get("supplier")));

        // Status is lowercased first, so "Cancelled" and "CANCELLED" both match. A cancelled card
        // is dimmed to half opacity, shows the cancelled label on top and hides all six action
        // buttons.
        if (list.get(position).get("status").toLowerCase().equals("cancelled")) {
            holder.txtCancelled.setVisibility(View.VISIBLE);
            holder.txtCancelled.bringToFront();
            holder.resLayoutExpanded.setAlpha(0.5f);
            holder.resLayout.setAlpha(0.5f);

            holder.btnPdf.setVisibility(View.GONE);
            holder.btnReceipt.setVisibility(View.GONE);
            holder.btnShare.setVisibility(View.GONE);
            holder.btnClear.setVisibility(View.GONE);
            holder.btnNotify.setVisibility(View.GONE);
            holder.btnApproveVoucher.setVisibility(View.GONE);

        } else {
            // Holders are reused, so this branch restores the label, full opacity and each
            // button's visibility that a cancelled record may have changed.
            holder.txtCancelled.setVisibility(View.GONE);
            holder.resLayoutExpanded.setAlpha(1);
            holder.resLayout.setAlpha(1);

            // PDF and share appear only for approved reservations.
            if (list.get(position).get("status").toLowerCase().equals("approved")) {
                holder.btnPdf.setVisibility(View.VISIBLE);
                holder.btnShare.setVisibility(View.VISIBLE);
            } else {
                holder.btnPdf.setVisibility(View.GONE);
                holder.btnShare.setVisibility(View.GONE);
            }

            // Receipt shows only when the payment type is "cc", in any letter case.
            if (list.get(position).get("paymentType").toLowerCase().equals("cc")) {
                holder.btnReceipt.setVisibility(View.VISIBLE);
            } else {
                holder.btnReceipt.setVisibility(View.GONE);
            }

            // Unlike the status checks, this group comparison is exact and case-sensitive. Only
            // the eight listed groups can see the approve button, and only for pending
            // reservations.
            @SuppressLint("WrongConstant") String userGroup = CommonFunctions.getUserGroup((Activity) context);
            if (userGroup.equals("ADMIN") ||
                    userGroup.equals("TOUR_ADMIN") ||
                    userGroup.equals("TOUR_VOUCHER_MANAGER") ||
                    userGroup.equals("AGENCY_ADMIN") ||
                    userGroup.equals("AGENCY_VOUCHER_MANAGER") ||
                    userGroup.equals("ACCOUNT_MANAGER") ||
                    userGroup.equals("SITE_ADMIN") ||
                    userGroup.equals("TRAVEL_MANAGER")) {
                if (list.get(position).get("status").toLowerCase().equals("pending"))
                    holder.btnApproveVoucher.setVisibility(View.VISIBLE);
                else
                    holder.btnApproveVoucher.setVisibility(View.GONE);

            } else {
                holder.btnApproveVoucher.setVisibility(View.GONE);
            }

            // Clear and notify show for every reservation that is not cancelled.
            holder.btnClear.setVisibility(View.VISIBLE);
            holder.btnNotify.setVisibility(View.VISIBLE);
        }

        // Forces the thumbnail to the large list height before loading, whatever the layout
        // declares. The dimension is a pixel float, and the cast truncates it.
        holder.carImg.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.list_imageview_lg_height);
        Glide.with(context)
                .load(list.get(position).get("image"))
                .fitCenter()
                .placeholder(holder.circularProgressDrawable)
                .into(holder.carImg);


        // "yes" in any letter case picks the expanded card. Any other value falls through to the
        // compact card below.
        if (list.get(position).get("detailAvail").toLowerCase().equals("yes")) {

            // set car pic for expanded view
            holder.expResCarImg.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.list_imageview_lg_height);
            Glide.with(context)
                    .load(list.get(position).get("image"))
                    .fitCenter()
                    .placeholder(holder.circularProgressDrawable)
                    .into(holder.expResCarImg);

            // The car company and provider logos use separate URL keys but the same height and the
            // same spinner.
            holder.imgCarCompany.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.list_imageview_lg_height);
            Glide.with(context)
                    .load(list.get(position).get("supplierLogo"))
                    .fitCenter()
                    .placeholder(holder.circularProgressDrawable)
                    .into(holder.imgCarCompany);


            holder.imgProvider.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.list_imageview_lg_height);
            Glide.with(context)
                    .load(list.get(position).get("providerLogo"))
                    .fitCenter()
                    .placeholder(holder.circularProgressDrawable)
                    .into(holder.imgProvider);

            // Repeats the compact card's confirmation line inside the expanded layout.
            holder.txtConfirmation.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.confirmation) + ":", list.get(position).get("reservationNumber")));
            holder.txtRenterInfo.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.renter_information) + ":", list.get(position).get("firstName") + " " + list.get(position).get("lastName")));
            holder.txtVoucher.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.voucher) + ":", list.get(position).get("voucherNumber")));


            // The voucher line is shown only for prepaid reservations.
            if (list.get(position).get("prepay").toLowerCase().equals("yes")) {
                holder.txtVoucher.setVisibility(View.VISIBLE);
                holder.txtVoucher.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.voucher) + ":", list.get(position).get("voucherNumber")));
            } else {
                holder.txtVoucher.setVisibility(View.GONE);
            }

            holder.txtAgency.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.agency) + ":", list.get(position).get("agency")));
            holder.txtCancelPolicy.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.cancellation_policy) + ":", list.get(position).get("cancelPolicy")));
            // Shown as "class code - car name".
            holder.txtReservedCar.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.reserved_car) + ":", list.get(position).get("carClassCode") + " - " + list.get(position).get("carName")));
            holder.txtPkUp.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.pickup) + ":", list.get(position).get("pickupDate") + " | " + list.get(position).get("pickupTime") + " | " + list.get(position).get("pickupLocation")));
            holder.txtRet.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.returns) + ":", list.get(position).get("returnDate") + " | " + list.get(position).get("returnTime") + " | " + list.get(position).get("returnLocation")));
            holder.txtRentalPlan.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.rental_plan) + ":", list.get(position).get("rateCode")));
            holder.txtRentalPlanDesc.setText(CommonFunctions.styleBoldBlack(context.getString(R.string.incluye) + ":", list.get(position).get("rentalPlanDesc")));

            // Exactly one of the two layouts is visible on each card, and the else branch below
            // sets the opposite pair.
            holder.resLayoutExpanded.setVisibility(View.VISIBLE);
            holder.resLayout.setVisibility(View.GONE);

            // The label defaults to the pay-on-delivery subtotal text and becomes the prepay total
            // text for prepaid records. The amount shown is totalAmount in both cases.
            String strPrepaid_pod = context.getString(R.string.txt_pod_subtotal);
            if (list.get(position).get("prepay").toLowerCase().equals("yes"))
                strPrepaid_pod = context.getString(R.string.txt_prepay_total);
            String strPrepaid_total_pod = list.get(position).get("totalAmount");

            holder.lblTotalPrepaidPodTxt.setText(strPrepaid_pod);
            holder.lblTotalPrepayPodAmt.setText(strPrepaid_total_pod);

            String taxesDetail = list.get(position).get("taxesDetail");
            // The rows of an earlier bind go first; the layout's own last row (total due) stays.
            holder.layoutTableDetail.removeViews(0, holder.layoutTableDetail.getChildCount() - 1);
            // Amount and currency are joined by a space, so "120.00" and "EUR" give "120.00 EUR".
            holder.lblTotalDueAmt.setText(list.get(position).get("totalDueAmount") + " " + list.get(position).get("currency"));
            try {
                // Expects an array of objects with a label under "k" and an amount under "v". For
                // example, [{"k":"Tax","v":"9.50"}] adds one row reading Tax on the left and 9.50
                // on the right.
                JSONArray taxesDetailArr = new JSONArray(taxesDetail);
                for (int i = 0; i < taxesDetailArr.length(); i++) {
                    // Rows are built fresh on every bind, after the earlier bind's rows have been
                    // removed above.
                    TableRow row = new TableRow(context);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    row.setLayoutParams(lp);

                    TextView txtLabel, txtAmount;
                    txtLabel = new TextView(context);
                    txtAmount = new TextView(context);

                    // With a width of 0, the weights split the row 80/20 between the label and the
                    // right-aligned amount.
                    txtLabel.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.8f));
                    txtLabel.setTextSize(10);
                    txtAmount.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.2f));
                    txtAmount.setTextSize(10);
                    txtAmount.setGravity(Gravity.RIGHT);
                    txtLabel.setText(taxesDetailArr.getJSONObject(i).getString("k"));
                    txtAmount.setText(taxesDetailArr.getJSONObject(i).getString("v"));

                    row.addView(txtLabel);
                    row.addView(txtAmount);

                    // Inserting at index i places the tax rows above any views the table already
                    // has in the layout.
                    holder.layoutTableDetail.addView(row, i);
                }
            } catch (JSONException e) {
                // Unparseable JSON adds no rows. A bad element stops the loop and keeps the rows
                // already added, and the totals above are still shown.
                e.printStackTrace();
            }
        } else {
            // Records without details get the compact card.
            holder.resLayoutExpanded.setVisibility(View.GONE);
            holder.resLayout.setVisibility(View.VISIBLE);
        }

        // event listner

        holder.resLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the compact card passes the position, reservationId and providerId to
                // the activity's layoutClick.
                onClickDashboardInterface.layoutClick(position, list.get(position).get("reservationId"), list.get(position).get("providerId"));
            }
        });

        holder.resLayoutExpanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapses the card by writing "NO" into the shared record, so the next bind
                // takes the compact branch. The whole list is redrawn, not just this item.
                list.get(position).put("detailAvail", "NO");
                notifyDataSetChanged();
            }
        });

        holder.btnPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PDF and receipt clicks pass the record's URL strings, while share, clear and
                // notify pass the reservation and provider ids.
                onClickDashboardInterface.btnPdfClick(position, list.get(position).get("voucherUrl"));
            }
        });

        holder.btnReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDashboardInterface.btnReceiptClick(position, list.get(position).get("receiptUrl"));
            }
        });

        holder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDashboardInterface.btnShareClick(position, list.get(position).get("reservationId"), list.get(position).get("providerId"));
            }
        });

        holder.btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDashboardInterface.btnClearClick(position, list.get(position).get("reservationId"), list.get(position).get("providerId"));
            }
        });

        holder.btnNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDashboardInterface.btnNotifyClick(position, list.get(position).get("reservationId"), list.get(position).get("providerId"));
            }
        });

        holder.btnApproveVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Approve passes only reservationId, with no provider id.
                onClickDashboardInterface.btnApproveVoucherClick(position, list.get(position).get("reservationId"));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the shared list's current size.
        return list.size();
    }
}
