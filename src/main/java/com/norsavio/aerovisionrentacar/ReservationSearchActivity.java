/*
 * Looks up one rental reservation by confirmation number and last name and shows its details, with
 * actions to search again, download or share the voucher PDF, or cancel the reservation. onCreate
 * takes the first pair of search values from the launching intent, binds the views, and calls
 * getDataFromWs, which sends a "reservation-search" request through ClientProxy. The response
 * callback fills reservationInfo and reservationFound, then calls setDataToView, which renders the
 * result and wires every button. A confirmed cancel goes through resCancelFromWs, which runs the
 * search again on success. The PDF flow queues a DownloadManager request and listens for its
 * completion broadcast; shareBtnTap decides whether that completion leads to sharePdf.
 */
package com.norsavio.aerovisionrentacar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationSearchActivity extends AppActivity {
    private View mainView, progressBarView;
    private LinearLayout layoutReservation, layoutNoReservation, layoutCheckReservation, layoutSearchHolder, resLayoutExpanded;
    private Button btnSearch, btnSearchIcon, btnSearchIcon2, btnSearchReservation, btnPdf, btnShare, btnClear;
    private DownloadManager dm;
    /**
     * Request codes passed with the storage permission requests; onRequestPermissionsResult
     * switches on them to pick which action to resume: the download or the share.
     */
    private final int DOWNLOAD_PDF_ACTIVITY_CODE = 1;
    private final int SHARE_PDF_ACTIVITY_CODE = 2;
    private CircularProgressDrawable circularProgressDrawable;
    private EditText edtTxtConfirmationNo, edtTxtLastName;
    /**
     * Set by the search callback on success (true) or on an error response (false); setDataToView
     * uses it to choose between the details layout and the no-reservation layout.
     */
    private boolean reservationFound = false;
    /**
     * Seeded from the intent extras in onCreate, then overwritten from the search form. Both are
     * sent with every search and echoed back into the search bar and form fields.
     */
    private String confNo = "", lastName = "";
    public TextView txtCancelled, txtConfirmation, txtRenterInfo, txtVoucher, txtAgency,
            txtCancelPolicy, txtReservedCar, txtPkUp, txtRet, txtRentalPlan,
            txtRentalPlanDesc, txtExtra, txtTotalDue;
    /**
     * Keyed by the response field names of the search result. Entries are overwritten by each
     * successful search and never cleared, so after a failed search the old values remain, but the
     * view hides them because reservationFound is false.
     */
    private Hashtable<String, String> reservationInfo = new Hashtable<String, String>();
    public ImageView imgCar, imgCarCompany, imgProvider;
    private String reservationId = "";
    /**
     * Records which button started the current download. It is read when the completion broadcast
     * arrives and when a granted permission resumes the download. sharePdf sets it back to false.
     */
    private Boolean shareBtnTap = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_search);

        // Get a support ActionBar corresponding to this toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        CommonFunctions.showTopProviderLogo(this);
        setSupportActionBar(myToolbar);

        // Navigation icon closes this screen
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The extras carry the first search's inputs; getDataFromWs below sends them as-is, with
        // no form validation.
        Bundle extras = getIntent().getExtras();
        confNo = extras.getString("confNo");
        lastName = extras.getString("lastName");
        // Views must be bound before the search starts, because getDataFromWs at once toggles
        // progressBarView and mainView.
        findViewsById();
        getDataFromWs();
    }


    // use the top navigation menu for this screen
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true after inflating makes the top navigation menu appear in the toolbar.
        getMenuInflater().inflate(R.menu.top_navigation_menu, menu);
        return true;
    }

    //starts an intent of the item & its respective class which has been clicked by user
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //check if the right item was clicked
        if (item.getItemId() == R.id.menu_navigation) {
            // Opens the navigation screen and then still passes the item to the superclass, whose
            // result is returned.
            CommonFunctions.startNavigationActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every view field once, from onCreate. All later methods use these fields without null
     * checks.
     */
    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        layoutReservation = findViewById(R.id.layoutReservation);
        layoutNoReservation = findViewById(R.id.layoutNoReservation);
        layoutCheckReservation = findViewById(R.id.layoutCheckReservation);
        layoutSearchHolder = findViewById(R.id.layoutSearchHolder);
        resLayoutExpanded = findViewById(R.id.resLayoutExpanded);
        btnSearch = findViewById(R.id.btnSearch);
        btnSearchIcon = findViewById(R.id.btnSearchIcon);
        btnSearchIcon2 = findViewById(R.id.btnSearchIcon2);
        btnSearchReservation = findViewById(R.id.btnSearchReservation);
        btnPdf = findViewById(R.id.btnPdf);
        btnShare = findViewById(R.id.btnShare);
        btnClear = findViewById(R.id.btnClear);
        edtTxtConfirmationNo = findViewById(R.id.edtTxtConfirmationNo);
        edtTxtLastName = findViewById(R.id.edtTxtLastName);
        imgCar = findViewById(R.id.imgCar);
        imgCarCompany = findViewById(R.id.imgCarCompany);
        imgProvider = findViewById(R.id.imgProvider);
        txtCancelled = findViewById(R.id.txtCancelled);
        txtConfirmation = findViewById(R.id.txtConfirmation);
        txtRenterInfo = findViewById(R.id.txtRenterInfo);
        txtVoucher = findViewById(R.id.txtVoucher);
        txtAgency = findViewById(R.id.txtAgency);
        txtCancelPolicy = findViewById(R.id.txtCancelPolicy);
        txtReservedCar = findViewById(R.id.txtReservedCar);
        txtPkUp = findViewById(R.id.txtPkUp);
        txtRet = findViewById(R.id.txtRet);
        txtRentalPlan = findViewById(R.id.txtRentalPlan);
        txtRentalPlanDesc = findViewById(R.id.txtRentalPlanDesc);
        txtExtra = findViewById(R.id.txtExtra);
        txtTotalDue = findViewById(R.id.txtTotalDue);
    }


    /**
     * Runs in the search callback for both outcomes. It hides the progress view, echoes the query,
     * fills either the details layout or the no-reservation layout, and then attaches the button
     * listeners. Each call replaces the listeners from the previous call, so the click handlers
     * always read the latest reservationInfo.
     */
    public void setDataToView() {
        CommonFunctions.showProgress(false, progressBarView, mainView);
        // The collapsed search bar shows the query. For example, confNo "ABC123" and lastName
        // "Smith" give "ABC123 | Smith".
        btnSearch.setText(confNo + " | " + lastName);
        edtTxtConfirmationNo.setText(confNo);
        edtTxtLastName.setText(lastName);
        if (reservationFound) {
            // Each image view gets a fixed height from a dimension resource before Glide loads
            // into it, so the three images take the same height.
            imgCar.getLayoutParams().height = (int) getResources().getDimension(R.dimen.list_imageview_lg_height);
            Glide.with(this).load(reservationInfo.get("image")).fitCenter().placeholder(circularProgressDrawable).into(imgCar);
            imgCarCompany.getLayoutParams().height = (int) getResources().getDimension(R.dimen.list_imageview_lg_height);
            Glide.with(this).load(reservationInfo.get("supplierLogo")).fitCenter().placeholder(circularProgressDrawable).into(imgCarCompany);
            imgProvider.getLayoutParams().height = (int) getResources().getDimension(R.dimen.list_imageview_lg_height);
            Glide.with(this).load(reservationInfo.get("providerLogo")).fitCenter().placeholder(circularProgressDrawable).into(imgProvider);
            // Each row pairs a localized label with a colon and a value from reservationInfo,
            // formatted by CommonFunctions.styleBoldBlack.
            txtConfirmation.setText(CommonFunctions.styleBoldBlack(getString(R.string.confirmation) + ":", reservationInfo.get("reservationNumber")));
            txtRenterInfo.setText(CommonFunctions.styleBoldBlack(getString(R.string.renter_information) + ":", reservationInfo.get("firstName") + " " + reservationInfo.get("lastName")));
            txtVoucher.setText(CommonFunctions.styleBoldBlack(getString(R.string.voucher) + ":", reservationInfo.get("voucherNumber")));
            txtAgency.setText(CommonFunctions.styleBoldBlack(getString(R.string.agency) + ":", reservationInfo.get("agency")));
            txtCancelPolicy.setText(CommonFunctions.styleBoldBlack(getString(R.string.cancellation_policy) + ":", reservationInfo.get("cancelPolicy")));
            // The code and the name are joined with a dash. For example, carClassCode "CCAR" and
            // carName "Compact" give "CCAR - Compact".
            txtReservedCar.setText(CommonFunctions.styleBoldBlack(getString(R.string.reserved_car) + ":", reservationInfo.get("carClassCode") + " - " + reservationInfo.get("carName")));
            // Date, time and location are joined with " | ". For example, "2024-05-01 | 10:00 |
            // Airport". The return row below uses the same pattern.
            txtPkUp.setText(CommonFunctions.styleBoldBlack(getString(R.string.pickup) + ":", reservationInfo.get("pickupDate") + " | " + reservationInfo.get("pickupTime") + " | " + reservationInfo.get("pickupLocation")));
            txtRet.setText(CommonFunctions.styleBoldBlack(getString(R.string.returns) + ":", reservationInfo.get("returnDate") + " | " + reservationInfo.get("returnTime") + " | " + reservationInfo.get("returnLocation")));
            txtRentalPlan.setText(CommonFunctions.styleBoldBlack(getString(R.string.rental_plan) + ":", reservationInfo.get("rateCode")));
            txtRentalPlanDesc.setText(CommonFunctions.styleBoldBlack(getString(R.string.incluye) + ":", reservationInfo.get("rentalPlanDesc")));
            // An empty taxes value hides the extras row entirely instead of showing a label with
            // no value. Any other value shows the row.
            if (reservationInfo.get("taxes").equals("")) {
                txtExtra.setVisibility(View.GONE);
            } else {
                txtExtra.setVisibility(View.VISIBLE);
                txtExtra.setText(CommonFunctions.styleBoldBlack(getString(R.string.extras) + ":", reservationInfo.get("taxes")));
            }
            txtTotalDue.setText(CommonFunctions.styleBoldBlack(getString(R.string.total_due_at_counter) + ":", reservationInfo.get("totalDueAmount")));
            // The status is compared in lower case, so "Cancelled" and "CANCELLED" both match. A
            // cancelled reservation shows the overlay text, dims the details to half opacity, and
            // hides all three action buttons.
            if (reservationInfo.get("status").toLowerCase().equals("cancelled")) {
                txtCancelled.setVisibility(View.VISIBLE);
                // Bringing the overlay text to the front keeps it drawn above the dimmed details
                // layout.
                txtCancelled.bringToFront();
                resLayoutExpanded.setAlpha(.5f);
                btnPdf.setVisibility(View.GONE);
                btnShare.setVisibility(View.GONE);
                btnClear.setVisibility(View.GONE);
            } else {
                txtCancelled.setVisibility(View.GONE);
                resLayoutExpanded.setAlpha(1f);
                // For any status other than cancelled, the cancel button is shown, but PDF and
                // share appear only for "approved". For example, "pending" shows the cancel button
                // only.
                if (!reservationInfo.get("status").toLowerCase().equals("approved")) {
                    btnPdf.setVisibility(View.GONE);
                    btnShare.setVisibility(View.GONE);
                } else {
                    btnPdf.setVisibility(View.VISIBLE);
                    btnShare.setVisibility(View.VISIBLE);
                }
                btnClear.setVisibility(View.VISIBLE);
            }
            layoutReservation.setVisibility(View.VISIBLE);
            layoutNoReservation.setVisibility(View.GONE);
        } else {
            layoutReservation.setVisibility(View.GONE);
            layoutNoReservation.setVisibility(View.VISIBLE);
        }
        // btnSearch and btnSearchIcon both swap the collapsed search bar (layoutCheckReservation)
        // for the search form (layoutSearchHolder); btnSearchIcon2 swaps them back.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCheckReservation.setVisibility(View.GONE);
                layoutSearchHolder.setVisibility(View.VISIBLE);
            }
        });
        btnSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCheckReservation.setVisibility(View.GONE);
                layoutSearchHolder.setVisibility(View.VISIBLE);
            }
        });
        btnSearchIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCheckReservation.setVisibility(View.VISIBLE);
                layoutSearchHolder.setVisibility(View.GONE);
            }
        });
        btnSearchReservation.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnSearchReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form values are copied into confNo and lastName before validation, so they
                // change even when validation rejects them. On success, getDataFromWs sends these
                // new values.
                confNo = edtTxtConfirmationNo.getText().toString();
                lastName = edtTxtLastName.getText().toString();
                if (validateForm()) {
                    getDataFromWs();
                }
            }
        });
        btnPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag means the completion receiver only reports the download and
                // does not open the share chooser.
                shareBtnTap = false;
                downloadPdf(reservationInfo.get("voucherUrl"), reservationInfo.get("voucherNumber"), shareBtnTap);
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag makes the completion receiver call sharePdf once this download
                // succeeds.
                shareBtnTap = true;
                downloadPdf(reservationInfo.get("voucherUrl"), reservationInfo.get("voucherNumber"), shareBtnTap);
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before cancelling. "Yes" sends the cancel request with the
                // reservationId and providerId from the last successful search; "No" only
                // dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(ReservationSearchActivity.this);
                builder.setTitle(getString(R.string.cancel));
                builder.setMessage(getString(R.string.cancel_res_alert_msg));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        resCancelFromWs(reservationInfo.get("reservationId"), reservationInfo.get("providerId"));
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Checks confNo first and lastName second, and reports only the first missing value.
     * TextUtils.isEmpty is true for both null and "". Returns true only when both are non-empty.
     */
    private boolean validateForm() {
        // Reset errors.
        String errorMsg = "";
        boolean cancel = false;
        View focusView = null;

        // Check for a valid confirmationNo, then lastName.
        if (TextUtils.isEmpty(confNo)) {
            errorMsg = getString(R.string.error_confirmation_no_required);
            focusView = edtTxtConfirmationNo;
            cancel = true;
        } else if (TextUtils.isEmpty(lastName)) {
            errorMsg = getString(R.string.error_lname_required);
            focusView = edtTxtLastName;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the first form field with an error
            focusView.requestFocus();
            Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
        return !cancel;
    }

    /**
     * Shows the progress view, then builds the request from the provider code, the user id and the
     * current confNo and lastName. The response string, or null when there is none, arrives in
     * onResultAvailable.
     */
    private void getDataFromWs() {
        CommonFunctions.showProgress(true, progressBarView, mainView);
        // Set up the input
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-search");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationNumber", confNo);
        params.put("lastName", lastName);
        ClientProxy client = new ClientProxy(this, false, true,
                new ClientProxyListener() {
                    public void onResultAvailable(String result, Context context) throws JSONException {
                        try {
                            // A null result means no response was received, and only the generic
                            // web-service error message is shown.
                            if (result != null) {
                                JSONObject json = new JSONObject(result);
                                // A successful response nests the data under
                                // result.success.body.reservationSearch. Each getString throws
                                // JSONException when its key is absent, which ends this branch in
                                // the catch below; values put before that key stay in
                                // reservationInfo.
                                if (json.getJSONObject("result").has("success")) {
                                    JSONObject body = json.getJSONObject("result").getJSONObject("success").getJSONObject("body");
                                    JSONObject detail = body.getJSONObject("reservationSearch");
                                    reservationInfo.put("reservationId", detail.getString("reservationId"));
                                    reservationInfo.put("prepay", detail.getString("prepay"));
                                    reservationInfo.put("supplier", detail.getString("supplier"));
                                    reservationInfo.put("supplierLogo", detail.getString("supplierLogo"));
                                    reservationInfo.put("image", detail.getString("image"));
                                    reservationInfo.put("reservationNumber", detail.getString("reservationNumber"));
                                    reservationInfo.put("voucherNumber", detail.getString("voucherNumber"));
                                    reservationInfo.put("voucherUrl", detail.getString("voucherUrl"));
                                    reservationInfo.put("firstName", detail.getString("firstName"));
                                    reservationInfo.put("lastName", detail.getString("lastName"));
                                    reservationInfo.put("agency", detail.getString("agency"));
                                    reservationInfo.put("cancelPolicy", detail.getString("cancelPolicy"));
                                    reservationInfo.put("carClassCode", detail.getString("carClassCode"));
                                    reservationInfo.put("carName", detail.getString("carName"));
                                    reservationInfo.put("pickupLocation", detail.getString("pickupLocation"));
                                    reservationInfo.put("pickupDate", detail.getString("pickupDate"));
                                    reservationInfo.put("pickupTime", detail.getString("pickupTime"));
                                    reservationInfo.put("returnLocation", detail.getString("returnLocation"));
                                    reservationInfo.put("returnDate", detail.getString("returnDate"));
                                    reservationInfo.put("returnTime", detail.getString("returnTime"));
                                    reservationInfo.put("rateCode", detail.getString("rateCode"));
                                    reservationInfo.put("rentalPlan", detail.getString("rentalPlan"));
                                    reservationInfo.put("rentalPlanDesc", detail.getString("rentalPlanDesc"));
                                    reservationInfo.put("taxes", detail.getString("taxes"));
                                    reservationInfo.put("estimatedAmount", detail.getString("estimatedAmount"));
                                    reservationInfo.put("totalAmount", detail.getString("totalAmount"));
                                    reservationInfo.put("totalDueAmount", detail.getString("totalDueAmount"));
                                    reservationInfo.put("currency", detail.getString("currency"));
                                    reservationInfo.put("status", detail.getString("status"));
                                    reservationInfo.put("providerId", detail.getString("providerId"));
                                    reservationInfo.put("providerLogo", detail.getString("providerLogo"));
                                    reservationInfo.put("detailAvail", "YES");
                                    reservationFound = true;
                                    setDataToView();
                                } else {
                                    // An error response is passed to CommonFunctions.parseErrorRes
                                    // with the callback's context, and the view then switches to
                                    // the no-reservation layout.
                                    CommonFunctions.parseErrorRes(context, json);
                                    reservationFound = false;
                                    setDataToView();
                                }
                            } else {
                                Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(AppConfig.logPrefix, e.toString());
                        }
                    }
                });
        client.execute(params);
    }

    private void resAddFromWs(String reservationId, String providerId) {
        // Set up the input
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-add");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);
        ClientProxy client = new ClientProxy(this, true, true,
                new ClientProxyListener() {
                    public void onResultAvailable(String result, Context context) throws JSONException {
                        try {
                            if (result != null) {
                                JSONObject json = new JSONObject(result);
                                if (json.getJSONObject("result").has("success")) {
                                    // Body
                                    JSONObject body = json.getJSONObject("result").getJSONObject("success").getJSONObject("body");
                                    JSONObject detail = body.getJSONObject("reservationAdd");
                                    String msg = detail.getString("message");
                                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                                    startDashboardActivity();
                                } else {
                                    CommonFunctions.parseErrorRes(context, json);
                                }
                            } else {
                                Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(AppConfig.logPrefix, e.toString());
                        }
                    }
                });
        client.execute(params);
    }

    private void sendReservationVoucherMail(String reservationId, String providerId) {
        // Set up the input
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-email");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);
        ClientProxy client = new ClientProxy(this, true, true,
                new ClientProxyListener() {
                    public void onResultAvailable(String result, Context context) throws JSONException {
                        try {
                            if (result != null) {
                                JSONObject json = new JSONObject(result);
                                if (json.getJSONObject("result").has("success")) {
                                    // Body
                                    JSONObject body = json.getJSONObject("result").getJSONObject("success").getJSONObject("body");
                                    JSONObject detail = body.getJSONObject("reservationEmail");
                                    String msg = detail.getString("message");
                                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    CommonFunctions.parseErrorRes(context, json);
                                }
                            } else {
                                Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(AppConfig.logPrefix, e.toString());
                        }
                    }
                });
        client.execute(params);
    }

    /**
     * Sends a "reservation-cancel" request for the given reservationId. On success it shows the
     * server's message and runs the search again.
     */
    private void resCancelFromWs(String reservationId, String providerId) {
        // Set up the input
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-cancel");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);
        ClientProxy client = new ClientProxy(this, true, true,
                new ClientProxyListener() {
                    public void onResultAvailable(String result, Context context) throws JSONException {
                        try {
                            if (result != null) {
                                JSONObject json = new JSONObject(result);
                                if (json.getJSONObject("result").has("success")) {
                                    // Body
                                    JSONObject body = json.getJSONObject("result").getJSONObject("success").getJSONObject("body");
                                    JSONObject detail = body.getJSONObject("reservationCancel");
                                    String msg = detail.getString("message");
                                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                                    // The repeated search uses the current confNo and lastName, so
                                    // the screen shows whatever status the server now returns,
                                    // normally the cancelled layout.
                                    getDataFromWs();
                                } else {
                                    CommonFunctions.parseErrorRes(context, json);
                                }
                            } else {
                                Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(AppConfig.logPrefix, e.toString());
                        }
                    }
                });
        client.execute(params);
    }

    private void startDashboardActivity() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    private void startReservationVoucherActivity() {
        Intent intent = new Intent(this, ReservationVoucherActivity.class);
        intent.putExtra("voucherUrl", reservationInfo.get("voucherUrl"));
        startActivity(intent);
    }

    /**
     * Only the most recent receiver and download id are kept. Each call to downloadPdf replaces the
     * receiver registered before and overwrites these fields.
     */
    private BroadcastReceiver receiver;
    /**
     * Id returned by DownloadManager.enqueue for the latest download; the completion receiver
     * queries the download by this id.
     */
    private long enqueue;

    /**
     * Returns at once when write permission is missing, after requesting it;
     * onRequestPermissionsResult then calls this again with the voucher data in reservationInfo
     * and the current shareBtnTap.
     */
    private void downloadPdf(String voucherUrl, String voucherNo, Boolean shareTap) {
        if (isWriteStoragePermissionGranted()) {
            Toast.makeText(getBaseContext(), "Downloading..", Toast.LENGTH_SHORT).show();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(voucherUrl));
            // file name is based on the voucher number
            String filename = "Voucher-" + voucherNo;
            request.setTitle(filename);
            // allow media scanner to list the file
            request.allowScanningByMediaScanner();
            // notification shows while downloading and after it is finished
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String destination = "Aerovisionrentacar/" + filename + ".pdf";
            // save into Downloads/Aerovisionrentacar
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destination);
            // Kept in a field because the completion receiver queries the same DownloadManager
            // later.
            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            request.setMimeType("application/pdf");
            request.allowScanningByMediaScanner();
            // Allows Wi-Fi or mobile data, but the next line rules out downloading while roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setDescription("Downloading Pdf");
            request.setVisibleInDownloadsUi(true);
            //enqueue puts the download request in the queue
            enqueue = dm.enqueue(request);
            // The receiver of an earlier download goes: only this download's one listens.
            if (receiver != null) unregisterReceiver(receiver);
            // register BroadcastReceiver to know when the download is completed
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The receiver is registered with a filter for this action only; the check
                    // also guards against any other intent reaching it.
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        Toast.makeText(getApplicationContext(), "Download Completed", Toast.LENGTH_LONG).show();
                        // The id of the download that finished, from the broadcast extra; it is 0
                        // when the extra is missing.
                        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        // The query filters by enqueue, the latest queued id, not by the id in the
                        // broadcast.
                        query.setFilterById(enqueue);
                        Cursor c = dm.query(query);
                        // moveToFirst is false when no row matches, and then nothing more happens
                        // apart from closing the cursor.
                        if (c.moveToFirst()) {
                            // Only a download that ended with STATUS_SUCCESSFUL can lead to
                            // sharing.
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                // share only when the share button started the download
                                if (referenceId == c.getInt(0) && shareBtnTap) {
                                    sharePdf(voucherUrl, voucherNo);
                                }
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        c.close();
                    }
                }
            };
            // Registered after the request is queued and kept in the field, so the next download
            // and onDestroy can unregister it.
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Clears the share flag first, so later completion broadcasts do not open the chooser again.
     * Without read permission it requests it and returns; the grant comes back through
     * SHARE_PDF_ACTIVITY_CODE.
     */
    public void sharePdf(String voucherUrl, String voucherNo) {
        shareBtnTap = false;
        if (isReadStoragePermissionGranted()) {
            String filename = "Voucher-" + voucherNo;
            // Rebuilds the same Downloads/Aerovisionrentacar/Voucher-<number>.pdf path that
            // downloadPdf used as the download destination.
            String path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/Aerovisionrentacar/" + filename + ".pdf";
            // FileProvider.getUriForFile needs the authority of a provider declared in the
            // manifest, and throws IllegalArgumentException when the file lies outside that
            // provider's configured paths.
            Uri shareUri = FileProvider.getUriForFile(ReservationSearchActivity.this,
                    "com.norsavio.aerovisionrentacar.fileprovider",
                    new File(path));
            // Wraps a PDF send intent in a chooser, with the content URI as the stream and read
            // permission granted to the receiving app.
            Intent shareIntent = ShareCompat.IntentBuilder.from(ReservationSearchActivity.this)
                    .setType("application/pdf")
                    .setStream(shareUri)
                    .setChooserTitle("Choose bar")
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivity(shareIntent);
        }
    }

    /**
     * Returns true when read permission is held. Otherwise it starts the permission request and
     * returns false, so the caller stops and the action resumes later in
     * onRequestPermissionsResult.
     */
    public boolean isReadStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, SHARE_PDF_ACTIVITY_CODE);
            return false;
        }
    }

    /**
     * Same pattern as the read check, for write permission, using the download request code.
     */
    public boolean isWriteStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DOWNLOAD_PDF_ACTIVITY_CODE);
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the last download receiver so it does not outlive the activity.
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request dialog is dismissed, is treated the
        // same as a denial.
        switch (requestCode) {
            case DOWNLOAD_PDF_ACTIVITY_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    downloadPdf(reservationInfo.get("voucherUrl"), reservationInfo.get("voucherNumber"), shareBtnTap);
                } else {
                    Toast.makeText(getBaseContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            case SHARE_PDF_ACTIVITY_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    sharePdf(reservationInfo.get("voucherUrl"), reservationInfo.get("voucherNumber"));
                } else {
                    Toast.makeText(getBaseContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

}
