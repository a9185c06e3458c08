/*
 * Shows the user's reservations as a paged list that comes from the web service. Each row can load
 * its details, download a voucher or receipt PDF, share a voucher, and cancel, notify or approve
 * the reservation. getDataFromWs loads the first page into the shared list and listIds, and
 * setDataToView builds the adapter and wires the search controls. A scroll listener then calls
 * loadMoreReservations to append pages until an empty page sets lastPage. Row taps arrive through
 * onClickDashboardInterface and record clickedItemPosition first, and the detail handler and the
 * permission retry later read that index back.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norsavio.aerovisionrentacar.adapters.DashboardAdapter;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.BottomNavFunctions;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppActivity {

    /**
     * showProgress swaps these two views: getDataFromWs passes true before the first request, and
     * setDataToView passes false once any response is handled.
     */
    private View mainView, progressBarView;

    private RecyclerView recyclerView;
    /**
     * loadMoreView also works as a busy flag. The scroll listener starts a page load only while it
     * is GONE, and insertIntoList or a failed page load hides it again.
     */
    private LinearLayout loadMoreView, layoutNoItems, layoutCheckReservation, layoutSearchHolder;
    private Button btnSearch, btnSearchIcon, btnSearchIcon2, btnSearchReservation;
    private EditText edtTxtConfirmationNo, edtTxtLastName;
    private BottomNavigationView bottomNavView;

    /**
     * Null until setDataToView sees a non-empty list, and replaced by a new adapter on each such
     * call. insertIntoList checks for null before notifying.
     */
    private DashboardAdapter dAdapter;
    /**
     * Built in initializeListeners, which onCreate runs before getDataFromWs, so every
     * DashboardAdapter created in setDataToView receives a non-null callback set.
     */
    private onClickDashboardInterface onclickInterface;

    //Handle bottom navigation
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            BottomNavFunctions.handleBottomNavigation(DashboardActivity.this, item);
            return true;
        }
    };

    /**
     * dm, enqueue and receiver always describe the most recent download. The receiver filters its
     * query by enqueue, so starting a second download makes the receiver look only at the new one.
     */
    private DownloadManager dm;
    private long enqueue;
    private BroadcastReceiver receiver;
    /**
     * These are the request codes passed to requestPermissions for write (1) and
     * read (2).
     */
    private final int DOWNLOAD_PDF_ACTIVITY_CODE = 1, SHARE_PDF_ACTIVITY_CODE = 2;

    private String confNo = "", lastName = "";
    /**
     * One Hashtable of string fields per row, in the order the server returned them. The adapter
     * gets this same list object, so changes made here appear after notifyDataSetChanged.
     */
    private ArrayList<Hashtable<String, String>> list = new ArrayList<>();
    /**
     * Parsed reservation ids of the rows insertIntoList has added. A later page that repeats an id
     * is skipped; for example, id 57 from page 1 coming back on page 2 adds no second row.
     */
    private List<Integer> listIds = new ArrayList<>();
    /**
     * pageNumber is the next page to request. The first load leaves it at 2, so the first scroll
     * load sends page=2 and then 3, and so on. clickedItemPosition is the list index of the last
     * row acted on.
     */
    private boolean lastPage = false;
    private int pageNumber = 1, clickedItemPosition = 0;
    /**
     * Read by the download receiver when a download completes, not when it starts. sharePdf sets
     * it back to false.
     */
    private Boolean shareBtnTap = false;
    /** The receipt button sets this and the PDF and share buttons clear it: the permission retry reads it. */
    private boolean receiptTap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewsById must run before initializeListeners, which uses recyclerView and
        // loadMoreView, and both must run before getDataFromWs, whose response fills those views.
        setContentView(R.layout.activity_dashboard);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Toolbar navigation taps are consumed and do nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });


        bottomNavView = findViewById(R.id.nav_view);
        bottomNavView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        findViewsById();
        initializeListeners();
        getDataFromWs();

    }

    @Override
    public void onResume() {
        super.onResume();
        // setSelectedItemId also fires mOnNavigationItemSelectedListener, so
        // handleBottomNavigation runs with the reservations item every time this screen resumes,
        // including the first time.
        bottomNavView.setSelectedItemId(R.id.nav_reservations);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_navigation_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the navigation item is handled here. Every item, that one included, is still passed
        // on to the superclass.
        if(item.getItemId() == R.id.menu_navigation){
            CommonFunctions.startNavigationActivity(DashboardActivity.this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every view field once. No field here may be used before this has run.
     */
    private void findViewsById(){
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);

        recyclerView = findViewById(R.id.recyclerView2);
        loadMoreView = findViewById(R.id.loadMoreView);
        layoutNoItems = findViewById(R.id.layoutNoItems);
        layoutCheckReservation = findViewById(R.id.layoutCheckReservation);
        layoutSearchHolder = findViewById(R.id.layoutSearchHolder);

        btnSearch = findViewById(R.id.btnSearch);
        btnSearchIcon = findViewById(R.id.btnSearchIcon);
        btnSearchIcon2 = findViewById(R.id.btnSearchIcon2);
        btnSearchReservation = findViewById(R.id.btnSearchReservation);
        edtTxtConfirmationNo = findViewById(R.id.edtTxtConfirmationNo);
        edtTxtLastName = findViewById(R.id.edtTxtLastName);

    }

    private void initializeListeners() {

        // Each callback stores the row index before doing anything else, because the detail
        // response, the download flags and the permission retry all read clickedItemPosition
        // rather than their own arguments.
        onclickInterface = new onClickDashboardInterface() {
            @Override
            public void layoutClick(int position, String reservationId, String providerId) {
                clickedItemPosition = position;
                // The detail response later overwrites the map at clickedItemPosition, filling
                // fields such as voucherUrl and receiptUrl.
                getReservationDetails(reservationId, providerId);
            }

            @Override
            public void btnPdfClick(int position, String voucherUrl) {
                // The URL argument is ignored: the URL comes from the row map, and only
                // getReservationDetails puts voucherUrl there. Both flags are cleared first so
                // that a permission retry repeats a plain voucher download.
                clickedItemPosition = position;
                shareBtnTap = false;
                receiptTap = false;
                downloadPdf(list.get(clickedItemPosition).get("voucherUrl"), list.get(clickedItemPosition).get("voucherNumber"), shareBtnTap);
            }

            @Override
            public void btnReceiptClick(int position, String receiptUrl) {
                clickedItemPosition = position;
                shareBtnTap = false;
                // receiptTap set to true makes the write-permission retry call downloadReceipt
                // instead of downloadPdf for this row.
                receiptTap = true;
                downloadReceipt(list.get(clickedItemPosition).get("receiptUrl"), list.get(clickedItemPosition).get("voucherNumber"), shareBtnTap);
            }

            @Override
            public void btnShareClick(int position, String reservationId, String providerId) {
                clickedItemPosition = position;
                // shareBtnTap set to true makes the download receiver call sharePdf once this
                // voucher download completes successfully.
                shareBtnTap = true;
                receiptTap = false;
                downloadPdf(list.get(clickedItemPosition).get("voucherUrl"), list.get(clickedItemPosition).get("voucherNumber"), shareBtnTap);
            }

            @Override
            public void btnClearClick(int position, String reservationId, String providerId) {
                // Asks for confirmation before cancelling. The row index is stored only when Yes
                // is chosen, so No leaves clickedItemPosition as it was.
                AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                builder.setTitle(getString(R.string.cancel));
                builder.setMessage(getString(R.string.cancel_res_alert_msg));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickedItemPosition = position;
                        // A successful cancel reloads the whole list, so the row's new state comes
                        // from the server rather than from a local edit.
                        resCancelFromWs(reservationId, providerId);
                    }
                });

                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { dialog.cancel();
                    }
                });

                builder.show();
            }

            @Override
            public void btnNotifyClick(int position, String reservationId, String providerId) {
                // Same confirmation pattern as cancel. On success resNotify also reloads the list
                // from page 1.
                AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                builder.setTitle(getString(R.string.notification_alert));
                builder.setMessage(getString(R.string.notification_res_alert_msg));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickedItemPosition = position;
                        resNotify(reservationId, providerId);
                    }
                });

                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { dialog.cancel();
                    }
                });

                builder.show();
            }

            @Override
            public void btnApproveVoucherClick(int position, String reservationId) {
                // On success the approval message is shown in showAlert, and the list reloads only
                // after that dialog is dismissed with OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                builder.setTitle(getString(R.string.res_approve_alert));
                builder.setMessage(getString(R.string.res_approve_alert_msg));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickedItemPosition = position;
                        resApprove(reservationId);
                    }
                });

                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { dialog.cancel();
                    }
                });

                builder.show();
            }
        };

        // The scroll listener captures this local manager, and it is the same one the RecyclerView
        // uses.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A page load starts only when no load is in progress, more pages may exist and
                // the last list row is fully visible. For example, with 10 rows, once position 9
                // is completely on screen the next page is requested.
                if(loadMoreView.getVisibility() == View.GONE){
                    if(lastPage){ }else{
                        if(layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == list.size() - 1){
                            // The spinner becomes visible before the request, so further scroll
                            // events fail the GONE check and cannot start a second load for the
                            // same page.
                            loadMoreView.setVisibility(View.VISIBLE);
                            // Scrolls to the adapter's last item.
                            recyclerView.smoothScrollToPosition(dAdapter.getItemCount() - 1);
                            loadMoreReservations();
                        }
                    }
                }
            }
        });
    }

    //Get List Data
    private void getDataFromWs() {
        // A full reload starts from an empty list and page 1. Cancel, notify and approve call this
        // method to rebuild the list from the server, so their changes show.
        list.clear();
        listIds.clear();
        pageNumber = 1;
        lastPage = false;

        // Shows the progress view over the main view until setDataToView hides it.
        CommonFunctions.showProgress(true, progressBarView, mainView);

        // No page parameter is sent here. pageNumber is still raised on success, so the first
        // scroll load asks for page 2.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-list");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));

        // Every branch, including the JSON parse failure, ends in setDataToView. That way the
        // progress view is always removed and the list or the empty layout is shown.
        ClientProxyListener listener = new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {

                try {
                    if(result != null) {
                        JSONObject resultObj = new JSONObject(result);

                        // A response without a "result" object throws JSONException, which is
                        // caught below. Only a "success" key counts as a good response.
                        if(resultObj.getJSONObject("result").has("success")){
                            JSONArray tempList = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONArray("reservationList");

                            // The counter is raised before the rows are inserted. An empty first
                            // page still leaves pageNumber at 2, and the empty layout then shows.
                            pageNumber++;
                            insertIntoList(tempList);

                            setDataToView();
                        }else{
                            // parseErrorRes handles the server's error payload. The list stays
                            // empty, so setDataToView shows the no-items layout.
                            CommonFunctions.parseErrorRes(context, resultObj);
                            setDataToView();
                        }
                    }else{
                        // A null result means no usable response arrived. A generic error toast is
                        // shown.
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        setDataToView();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    setDataToView();
                }

            }
        };

        ClientProxy executableProxy = new ClientProxy(this, false, true, listener);
        executableProxy.execute(params);
    }

    /**
     * Requests page pageNumber and appends its rows. Unlike getDataFromWs, it does not touch the
     * progress view and does not rebuild the adapter.
     */
    private void loadMoreReservations() {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-list");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("page", Integer.toString(pageNumber));

        ClientProxyListener listener = new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {

                try {
                    if(result != null) {
                        JSONObject resultObj = new JSONObject(result);

                        if(resultObj.getJSONObject("result").has("success")){

                            JSONArray tempList = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONArray("reservationList");

                            // An empty page means the previous one was the last: no more loads.
                            if(tempList.length() == 0){
                                lastPage = true;
                            }

                            // pageNumber also advances on an empty page. No harm follows, because
                            // lastPage stops the scroll listener from asking again.
                            pageNumber++;
                            // insertIntoList hides loadMoreView even when the page is empty, so
                            // the scroll listener is free again.
                            insertIntoList(tempList);
                        }else{
                            // Each failure branch hides the spinner but leaves pageNumber alone,
                            // so the next scroll to the bottom asks for the same page again.
                            loadMoreView.setVisibility(View.GONE);
                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    }else{
                        loadMoreView.setVisibility(View.GONE);
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    loadMoreView.setVisibility(View.GONE);
                }

            }
        };

        ClientProxy executableProxy = new ClientProxy(this, false, true, listener);
        executableProxy.execute(params);
    }

    /**
     * Update the view with the Ws data
     */
    public void setDataToView() {
        // Runs after every first-page response, whatever the outcome.
        CommonFunctions.showProgress(false, progressBarView, mainView);

        if(list.size() > 0){
            // A new adapter is built over the shared list on each call, so a reload after cancel
            // or notify starts with fresh adapter state.
            dAdapter = new DashboardAdapter(this, list, onclickInterface);
            recyclerView.setAdapter(dAdapter);
            layoutNoItems.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }else{
            // An empty list, whether from no data or from an error, hides the RecyclerView and
            // shows the no-items layout.
            layoutNoItems.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // The search listeners are attached only here, once the first list response is in,
        // whatever it is. Every reload attaches them again.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutCheckReservation.setVisibility(View.GONE);
                layoutSearchHolder.setVisibility(View.VISIBLE);
            }
        });

        btnSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutCheckReservation.setVisibility(View.GONE);
                layoutSearchHolder.setVisibility(View.VISIBLE);
            }
        });

        btnSearchIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutCheckReservation.setVisibility(View.VISIBLE);
                layoutSearchHolder.setVisibility(View.GONE);
            }
        });

        // Sets the colour each time this method runs, using CommonFunctions.primaryColor.
        btnSearchReservation.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnSearchReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation and navigation happen in searchReservation.
                searchReservation();
            }
        });

    }

    /**
     * One method per row control. The implementation in initializeListeners treats position as an
     * index into list.
     */
    public interface onClickDashboardInterface {
        void layoutClick(int position, String reservationId, String providerId);
        void btnPdfClick(int position, String voucherUrl);
        void btnReceiptClick(int position, String receiptUrl);
        void btnShareClick(int position, String reservationId, String providerId);
        void btnClearClick(int position, String reservationId, String providerId);
        void btnNotifyClick(int position, String reservationId, String providerId);
        void btnApproveVoucherClick(int position, String reservationId);
    }

    //Insert into list and notify
    private void insertIntoList(JSONArray tempList){

        // Adds rows in array order and skips any id already in listIds. A duplicate inside the
        // same page is skipped as well, because listIds is updated as each row is added.
        for (int i = 0; i < tempList.length(); i++){
            try{

                // Integer.parseInt throws NumberFormatException for a non-numeric id, and the
                // JSONException catch below does not cover it.
                int resId = Integer.parseInt(tempList.getJSONObject(i).getString("reservationId"));

                if(!listIds.contains(resId)){
                    Hashtable<String, String> item = new Hashtable<>();
                    item.put("reservationId", tempList.getJSONObject(i).getString("reservationId"));
                    item.put("supplier", tempList.getJSONObject(i).getString("supplier"));
                    item.put("image", tempList.getJSONObject(i).getString("image"));
                    item.put("reservationNumber", tempList.getJSONObject(i).getString("reservationNumber"));
                    item.put("voucherNumber", tempList.getJSONObject(i).getString("voucherNumber"));
                    item.put("firstName", tempList.getJSONObject(i).getString("firstName"));
                    item.put("lastName", tempList.getJSONObject(i).getString("lastName"));
                    item.put("carClassCode", tempList.getJSONObject(i).getString("carClassCode"));
                    item.put("pickupLocation", tempList.getJSONObject(i).getString("pickupLocation"));
                    item.put("pickupDate", tempList.getJSONObject(i).getString("pickupDate"));
                    item.put("pickupTime", tempList.getJSONObject(i).getString("pickupTime"));
                    item.put("returnLocation", tempList.getJSONObject(i).getString("returnLocation"));
                    item.put("returnDate", tempList.getJSONObject(i).getString("returnDate"));
                    item.put("returnTime", tempList.getJSONObject(i).getString("returnTime"));
                    item.put("status", tempList.getJSONObject(i).getString("status"));
                    item.put("providerId", tempList.getJSONObject(i).getString("providerId"));
                    item.put("notify", tempList.getJSONObject(i).getString("notify"));
                    // List rows carry only summary fields. paymentType is blank and detailAvail is
                    // "NO" until getReservationDetails replaces them with the full detail and sets
                    // "YES".
                    item.put("paymentType", "");

                    item.put("detailAvail", "NO");

                    list.add(item);
                    listIds.add(resId);
                }

            }catch (JSONException e) {
                // A malformed entry ends the loop but keeps the rows already added. For example,
                // if entry 3 of 10 lacks "notify", rows 0 to 2 are kept and rows 3 to 9 are not
                // added.
                e.printStackTrace();
                break;
            }
        }

        // On the first load dAdapter is still null, and setDataToView creates it right after this
        // call.
        if(dAdapter != null){
            dAdapter.notifyDataSetChanged();
        }

        // Hiding the spinner here is what lets the scroll listener start the next page load.
        loadMoreView.setVisibility(View.GONE);
    }

    //Insert into list and notify
    private void insertIntoList2(JSONArray tempList){

        for (int i = 0; i < tempList.length(); i++){
            try{

                int resId = Integer.parseInt(tempList.getJSONObject(i).getString("reservationId"));

                if(!listIds.contains(resId)){
                    Hashtable<String, String> item = new Hashtable<>();
                    item.put("reservationId", tempList.getJSONObject(i).getString("reservationId") + " " + i);
                    item.put("supplier", tempList.getJSONObject(i).getString("supplier"));
                    item.put("image", tempList.getJSONObject(i).getString("image"));
                    item.put("reservationNumber", tempList.getJSONObject(i).getString("reservationNumber") + " " + i);
                    item.put("voucherNumber", tempList.getJSONObject(i).getString("voucherNumber"));
                    item.put("firstName", tempList.getJSONObject(i).getString("firstName"));
                    item.put("lastName", tempList.getJSONObject(i).getString("lastName"));
                    item.put("carClassCode", tempList.getJSONObject(i).getString("carClassCode"));
                    item.put("pickupLocation", tempList.getJSONObject(i).getString("pickupLocation"));
                    item.put("pickupDate", tempList.getJSONObject(i).getString("pickupDate"));
                    item.put("pickupTime", tempList.getJSONObject(i).getString("pickupTime"));
                    item.put("returnLocation", tempList.getJSONObject(i).getString("returnLocation"));
                    item.put("returnDate", tempList.getJSONObject(i).getString("returnDate"));
                    item.put("returnTime", tempList.getJSONObject(i).getString("returnTime"));
                    item.put("status", tempList.getJSONObject(i).getString("status"));
                    item.put("providerId", tempList.getJSONObject(i).getString("providerId"));

                    item.put("detailAvail", "NO");

                    list.add(item);
                    listIds.add(resId);
                }

            }catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }

        if(dAdapter != null){
            dAdapter.notifyDataSetChanged();
        }

        loadMoreView.setVisibility(View.GONE);
    }

    //Search Reservation
    private void searchReservation(){
        String confNo = edtTxtConfirmationNo.getText().toString();
        String lastName = edtTxtLastName.getText().toString();

        boolean cancel = false;
        String msg = "";
        View focusView = null;

        // Fields are checked in order, so only one message shows at a time. With both fields
        // empty, only the confirmation-number message appears and that field takes focus.
        if (TextUtils.isEmpty(confNo)) {
            msg = getString(R.string.error_confirmation_no_required);
            focusView = edtTxtConfirmationNo;
            cancel = true;
        }else if (TextUtils.isEmpty(lastName)) {
            msg = getString(R.string.error_lname_required);
            focusView = edtTxtLastName;
            cancel = true;
        }

        if (cancel) {
            if(focusView != null){
                focusView.requestFocus();
            }
            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            // Runs only when both fields are non-empty. TextUtils.isEmpty treats a string of
            // spaces as non-empty, so spaces alone pass this check.
            startReservationSearchActivity();
        }
    }

    /**
     * Reads the text fields again rather than the values already checked, and passes them
     * untrimmed as the "confNo" and "lastName" extras.
     */
    private void startReservationSearchActivity() {
        Intent intent = new Intent(DashboardActivity.this, ReservationSearchActivity.class);
        intent.putExtra("confNo", edtTxtConfirmationNo.getText().toString());
        intent.putExtra("lastName", edtTxtLastName.getText().toString());
        startActivity(intent);
    }

    //Start reservation activity
    private void startReservationVoucherActivity(String voucherUrl) {
        Intent intent = new Intent(DashboardActivity.this, ReservationVoucherActivity.class);
        intent.putExtra("voucherUrl", voucherUrl);
        startActivity(intent);
    }

    //Get Reservation Detail
    private void getReservationDetails(String reservationId, String providerId) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-detail");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);

        // The handler reads clickedItemPosition when the response arrives, not when the request
        // was made.
        ClientProxyListener listener = new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {

                try {
                    if(result != null) {
                        JSONObject resultObj = new JSONObject(result);

                        if(resultObj.getJSONObject("result").has("success")){
                            // Any missing key in reservationDetail throws JSONException, which
                            // skips the rest of the update. Keys already written to the row stay
                            // written.
                            JSONObject detail = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("reservationDetail");

                            Hashtable<String, String> item = new Hashtable<String, String>();
                            // item is the row's own map from list, changed in place. The new
                            // Hashtable made on the line above is discarded, and list.set stores
                            // the same object again.
                            item = list.get(clickedItemPosition);
                            item.put("reservationId", detail.getString("reservationId"));
                            item.put("prepay", detail.getString("prepay"));
                            item.put("supplier", detail.getString("supplier"));
                            item.put("supplierLogo", detail.getString("supplierLogo"));
                            item.put("image", detail.getString("image"));
                            item.put("reservationNumber", detail.getString("reservationNumber"));
                            item.put("voucherNumber", detail.getString("voucherNumber"));
                            item.put("voucherUrl", detail.getString("voucherUrl"));
                            item.put("receiptUrl", detail.getString("receiptUrl"));
                            item.put("firstName", detail.getString("firstName"));
                            item.put("lastName", detail.getString("lastName"));
                            item.put("agency", detail.getString("agency"));
                            item.put("cancelPolicy", detail.getString("cancelPolicy"));
                            item.put("carClassCode", detail.getString("carClassCode"));
                            item.put("carName", detail.getString("carName"));
                            item.put("pickupLocation", detail.getString("pickupLocation"));
                            item.put("pickupDate", detail.getString("pickupDate"));
                            item.put("pickupTime", detail.getString("pickupTime"));
                            item.put("returnLocation", detail.getString("returnLocation"));
                            item.put("returnDate", detail.getString("returnDate"));
                            item.put("returnTime", detail.getString("returnTime"));
                            item.put("rateCode", detail.getString("rateCode"));
                            item.put("rentalPlan", detail.getString("rentalPlan"));
                            item.put("rentalPlanDesc", detail.getString("rentalPlanDesc"));
                            item.put("taxes", detail.getString("taxes"));
                            item.put("taxesDetail", detail.getString("taxesDetail"));
                            item.put("estimatedAmount", detail.getString("estimatedAmount"));
                            item.put("totalAmount", detail.getString("totalAmount"));
                            item.put("totalDueAmount", detail.getString("totalDueAmount"));
                            item.put("currency", detail.getString("currency"));
                            item.put("status", detail.getString("status"));
                            item.put("paymentType", detail.getString("paymentType"));
                            item.put("providerId", detail.getString("providerId"));
                            item.put("providerLogo", detail.getString("providerLogo"));
                            item.put("notify", detail.getString("notify"));

                            // "YES" marks the row as holding the full detail fields.
                            item.put("detailAvail", "YES");
                            list.set(clickedItemPosition, item);
                            // Redraws the whole list so the changed row shows its detail fields.
                            dAdapter.notifyDataSetChanged();

                        }else{
                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    }else{
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures are logged under AppConfig.logPrefix with no message to the
                    // user.
                    Log.e(AppConfig.logPrefix, e.toString());
                }

            }
        };

        ClientProxy executableProxy = new ClientProxy(this, true, true, listener);
        executableProxy.execute(params);
    }

    //Remove Reservation
    private void resRemoveFromWs(String reservationId, String providerId) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-remove");
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);
        params.put("providerCode", CommonFunctions.getProviderCode(this));

        ClientProxyListener listener = new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {

                try {
                    if(result != null) {
                        JSONObject resultObj = new JSONObject(result);

                        if(resultObj.getJSONObject("result").has("success")){
                            String msg = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("reservationRemove").getString("message");
                            list.remove(clickedItemPosition);
                            dAdapter.notifyDataSetChanged();
                            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                        }else{
                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    }else{
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                }

            }
        };

        ClientProxy executableProxy = new ClientProxy(this, true, true, listener);
        executableProxy.execute(params);
    }

    //Send Reservation Voucher Mail
    private void sendReservationVoucherMail(String reservationId, String providerId) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-email");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);

        ClientProxyListener listener = new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {

                try {
                    if(result != null) {
                        JSONObject resultObj = new JSONObject(result);

                        if(resultObj.getJSONObject("result").has("success")){
                            String msg = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("reservationEmail").getString("message");
                            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                        }else{

                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    }else{

                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                }

            }
        };

        ClientProxy executableProxy = new ClientProxy(this, true, true, listener);
        executableProxy.execute(params);
    }

    //Cancel Reservation
    private void resCancelFromWs(String reservationId, String providerId) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-cancel");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);

        ClientProxyListener listener = new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {

                try {
                    if(result != null) {
                        JSONObject resultObj = new JSONObject(result);

                        if(resultObj.getJSONObject("result").has("success")){
                            String msg = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("reservationCancel").getString("message");
                            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                            // The reload resets paging to page 1, so rows from later pages
                            // disappear until the user scrolls down again.
                            getDataFromWs();
                        }else{
                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    }else{
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                }

            }
        };

        ClientProxy executableProxy = new ClientProxy(this, true, true, listener);
        executableProxy.execute(params);
    }

    //Approve Reservation
    private void resApprove(String reservationId) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-approve");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);

        ClientProxyListener listener = new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {

                try {
                    if(result != null) {
                        JSONObject resultObj = new JSONObject(result);

                        if(resultObj.getJSONObject("result").has("success")){
                            String msg = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("reservationApprove").getString("message");
                            showAlert(msg);
                        }else{
                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    }else{
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                }

            }
        };

        ClientProxy executableProxy = new ClientProxy(this, true, true, listener);
        executableProxy.execute(params);
    }

    //Notify Reservation
    private void resNotify(String reservationId, String providerId) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("action", "reservation-notify");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservationId);

        ClientProxyListener listener = new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {

                try {
                    if(result != null) {
                        JSONObject resultObj = new JSONObject(result);

                        if(resultObj.getJSONObject("result").has("success")){
                            String msg = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("reservationNotify").getString("message");
                            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                            getDataFromWs();
                        }else{
                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    }else{
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                }

            }
        };

        ClientProxy executableProxy = new ClientProxy(this, true, true, listener);
        executableProxy.execute(params);
    }

    //Download Pdf
    private void downloadPdf(String pdfUrl, String voucherNumber, Boolean shareBtnTap) {
        // Without the write permission nothing is downloaded. A permission request is made
        // instead, and onRequestPermissionsResult calls this method again once it is granted.
        if(isWriteStoragePermissionGranted()){
            Toast.makeText(getBaseContext(), "Downloading..", Toast.LENGTH_SHORT).show();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfUrl));
            // Names the file from the voucher number. For example, voucher "A123" is saved as
            // Downloads/Aerovisionrentacar/Voucher-A123.pdf, the same path sharePdf rebuilds
            // later.
            String pdfName = "Voucher-" + voucherNumber;
            request.setTitle(pdfName);
            request.allowScanningByMediaScanner();
            // The system notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Aerovisionrentacar/"+ pdfName + ".pdf");

            dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

            request.setMimeType("application/pdf");
            request.allowScanningByMediaScanner();
            // The download may use mobile data or Wi-Fi but not roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                    | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setDescription("Downloading Pdf");
            request.setVisibleInDownloadsUi(true);

            // The system's download id is kept in enqueue so the receiver can query this
            // download's status.
            enqueue = dm.enqueue(request);
            // The receiver of an earlier download goes: only this download's one listens.
            if (receiver != null) unregisterReceiver(receiver);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    String action = intent.getAction();
                    // ACTION_DOWNLOAD_COMPLETE is broadcast for finished downloads in general, so
                    // the status is checked through a query filtered by enqueue.
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        Toast.makeText(getApplicationContext(), "Download Completed",Toast.LENGTH_LONG).show();
                        // The finished download's id comes from the intent extra, with 0 if the
                        // extra is absent.
                        long downloadId = intent.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(enqueue);
                        Cursor c = dm.query(query);
                        // moveToFirst returns false when no row matches enqueue, and then nothing
                        // further is done.
                        if (c.moveToFirst()) {
                            int columnIndex = c
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // The share step is considered only when the download succeeded.
                            if (DownloadManager.STATUS_SUCCESSFUL == c
                                    .getInt(columnIndex)) {

                                String uriString = c
                                        .getString(c
                                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                if(downloadId == c.getInt(0)){
                                    // Reads the field, not the parameter, so the share choice is
                                    // the one current when the download completes.
                                    if(DashboardActivity.this.shareBtnTap){
                                        sharePdf(pdfUrl, voucherNumber);
                                    }
                                }

                            }
                        }
                        // The cursor is closed on every path that reaches this point.
                        c.close();
                    }
                }
            };
            // The receiver stays registered until the next download replaces it or onDestroy
            // unregisters it.
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    //Download Receipt
    private void downloadReceipt(String pdfUrl, String voucherNumber, Boolean shareBtnTap) {
        if(isWriteStoragePermissionGranted()){
            Toast.makeText(getBaseContext(), "Downloading..", Toast.LENGTH_SHORT).show();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfUrl));
            String pdfName = "Receipt-" + voucherNumber;
            request.setTitle(pdfName);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Aerovisionrentacar/" + pdfName + ".pdf");

            dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

            request.setMimeType("application/pdf");
            request.allowScanningByMediaScanner();
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                    | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setDescription("Downloading Pdf");
            request.setVisibleInDownloadsUi(true);

            enqueue = dm.enqueue(request);
            // The receiver of an earlier download goes: only this download's one listens.
            if (receiver != null) unregisterReceiver(receiver);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        Toast.makeText(getApplicationContext(), "Download Completed",Toast.LENGTH_LONG).show();
                        long downloadId = intent.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(enqueue);
                        Cursor c = dm.query(query);
                        if (c.moveToFirst()) {
                            int columnIndex = c
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == c
                                    .getInt(columnIndex)) {

                                String uriString = c
                                        .getString(c
                                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                if(downloadId == c.getInt(0)){
                                    if(DashboardActivity.this.shareBtnTap){
                                        sharePdf(pdfUrl, voucherNumber);
                                    }
                                }

                            }
                        }
                        c.close();
                    }
                }
            };
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    //Share Pdf
    public void sharePdf(String pdfUrl, String voucherNumber){
        // The flag is cleared first, so a second completion broadcast does not open the share
        // chooser again.
        shareBtnTap = false;
        // If the read permission is missing, this returns after requesting it, and
        // onRequestPermissionsResult calls sharePdf again when it is granted.
        if(isReadStoragePermissionGranted()){

            // The file name comes from voucherNumber alone, and pdfUrl is not used. The path must
            // match the one downloadPdf saved to.
            String pdfName = "Voucher-" + voucherNumber;
            String pathname =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Aerovisionrentacar/"+ pdfName + ".pdf";

            // FileProvider.getUriForFile throws IllegalArgumentException when the authority or
            // path is not covered by the app's declared provider.
            Uri uri = FileProvider.getUriForFile(this, "com.norsavio.aerovisionrentacar.fileprovider", new File(pathname));
            // Wraps the content URI in a chooser and grants read access, so the receiving app can
            // open the file through the content URI.
            Intent shareIntent = ShareCompat.IntentBuilder.from(DashboardActivity.this)
                    .setType("application/pdf")
                    .setStream(uri)
                    .setChooserTitle("Choose bar")
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            startActivity(shareIntent);

        }

    }

    /**
     * Returns true at once when the read permission is already granted. Otherwise it requests it
     * and returns false, and the answer comes later to onRequestPermissionsResult.
     */
    public  boolean isReadStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, SHARE_PDF_ACTIVITY_CODE);
            return false;
        }
    }

    /**
     * Request code 1 is handled by case 1 of onRequestPermissionsResult, which retries the voucher
     * or receipt download.
     */
    public  boolean isWriteStoragePermissionGranted() {
        // When the write permission is already granted this returns true at once and no request is
        // made.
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
        // Only the receiver of the latest download is still registered. It is removed here so it
        // is not leaked once the activity is destroyed.
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case DOWNLOAD_PDF_ACTIVITY_CODE:
                // An empty result array is treated as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    // The retry uses clickedItemPosition, receiptTap and the stored shareBtnTap, so
                    // it repeats the last voucher, receipt or share tap.
                    if(receiptTap){
                        downloadReceipt(list.get(clickedItemPosition).get("receiptUrl"), list.get(clickedItemPosition).get("voucherNumber"), shareBtnTap);
                    }else{
                        downloadPdf(list.get(clickedItemPosition).get("voucherUrl"), list.get(clickedItemPosition).get("voucherNumber"), shareBtnTap);
                    }
                }else{
                    Toast.makeText(getBaseContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            case SHARE_PDF_ACTIVITY_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    // Shares the voucher of the row at clickedItemPosition. sharePdf uses only the
                    // voucher number to find the file.
                    sharePdf(list.get(clickedItemPosition).get("voucherUrl"), list.get(clickedItemPosition).get("voucherNumber"));
                }else{
                    Toast.makeText(getBaseContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;

        }

    }


    /**
     * Shows the approval result. Because it cannot be cancelled, the OK button is the only way
     * out, and pressing it clears the list and reloads it from page 1.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
        builder.setTitle(getString(R.string.reservation_approve));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                getDataFromWs();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

}
