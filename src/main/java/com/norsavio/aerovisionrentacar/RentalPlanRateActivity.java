/*
 * Shows, in a dimmed window sized like a dialog, the rental plans that can go with a chosen car.
 * It prices each plan and lets the user pick one to book. onCreate reads the car, its current rate
 * and the search request from the intent, then getAssociativeRentalPlans fetches the plan list.
 * Its callback fills rates through insertIntoList and calls setDataToView whether or not that
 * worked. setDataToView lines up listRates with rates by index and sends one getRentalPlanRate
 * request per other row. Row clicks come back through onclickInterface to listSelected, which
 * moves selectedIndex, and Continue hands the chosen pair to BookActivity.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.adapters.RentalPlanRateAdapter;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentalPlanRateActivity extends AppActivity {

    private View mainView, progressBarView;
    private Button btnCancel, btnContinue;
    private LinearLayout layoutNoRatePlan, layoutButtonHolder;
    private RecyclerView recyclerView;

    private String rentalPlan, rentalPlanId, locationName, locationId, supplier, selectedRate;
    private HashMap<String, String> carData;

    /**
     * One row per plan from the server, each holding id, name, description and a selected flag of
     * "YES" or "NO". Indexes match listRates and the adapter's positions.
     */
    private ArrayList<Hashtable<String, String>> rates = new ArrayList<Hashtable<String, String>>();
    private List<Integer> rateIds = new ArrayList<Integer>();
    /**
     * Rate for the row of rates at the same index. It is carRate for the current plan, null while
     * a request is pending, a parsed rate, or a map holding only tmpCarId "0" when no rate came
     * back.
     */
    private ArrayList<HashMap<String, String>> listRates;

    private RentalPlanRateAdapter rPRAdapter;
    private onClickRentalPlanRateInterface onclickInterface;
    private int clickedRatePosition = 0;

    private HashMap<String, String> carRate;
    private HashMap<String, String> requestInfo;
    /**
     * Set from carRate's type in onCreate, and getRentalPlanRate reads the matching prepay or pod
     * block, so every row has the same payment type as the original rate.
     */
    private boolean isPrepay = true;
    /**
     * Row to book, or -1 for none; Continue does nothing at -1. insertIntoList points it at the
     * current plan's row and listSelected moves it.
     */
    private int selectedIndex = -1;

    /**
     * Handed to RentalPlanRateAdapter. The handler here uses only the position and ignores
     * planName.
     */
    public interface onClickRentalPlanRateInterface {
        void btnRadioClick(int position, String planName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature can only be requested before
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rental_plan_rate);

        listRates = new ArrayList<>();

        // Dims what lies behind by half and sizes the window to full width and the content's
        // height, so the screen sits over the previous one like a dialog.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // The caller must supply these extras; if the intent had none, getExtras() would return
        // null and this line would throw.
        rentalPlan = getIntent().getExtras().getString("rentalPlan");
        rentalPlanId =  getIntent().getExtras().getString("rentalPlanId");
        locationName = getIntent().getExtras().getString("locationName");
        locationId =  getIntent().getExtras().getString("locationId");
        supplier = getIntent().getExtras().getString("supplier");

        // carData is only forwarded to BookActivity. carRate is the current plan's rate and also
        // gives supplier and tmpCarId to the other plans' requests. requestInfo carries the pickup
        // and return details.
        carData = (HashMap)getIntent().getSerializableExtra("selectedCar");
        carRate =(HashMap)getIntent().getSerializableExtra("carRate");
        requestInfo = (HashMap)getIntent().getSerializableExtra("requestInfo");

        // Only the exact type PREPAY counts as prepay; any other value takes the POD branch, and a
        // missing type throws NullPointerException.
        if (carRate.get("type").equals("PREPAY")){
            isPrepay = true;
        } else {
            isPrepay = false;
        }

        // Views must be found and the click handler built before the request starts, since
        // setDataToView uses both.
        findViewsById();
        initializeListeners();

        getAssociativeRentalPlans();
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);

        recyclerView = findViewById(R.id.recyclerView);
        layoutNoRatePlan = findViewById(R.id.layoutNoRatePlan);
        layoutButtonHolder = findViewById(R.id.layoutButtonHolder);
        btnCancel = findViewById(R.id.btnCancel);
        btnContinue = findViewById(R.id.btnContinue);
    }

    private void initializeListeners() {
        // Built before setDataToView runs, because that method passes it to the adapter.
        onclickInterface = new onClickRentalPlanRateInterface() {

            @Override
            public void btnRadioClick(int position, String planName) {
                clickedRatePosition = position;
                listSelected(position);
            }
        };

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Runs once the plan request ends, whether rates was filled or left empty. It hides the
     * progress view, builds listRates row by row and attaches the adapter. Cancel and Continue get
     * their listeners only here, so they do nothing until this runs.
     */
    public void setDataToView() {

        CommonFunctions.showProgress(false, progressBarView, mainView);

        // The current plan already has its rate; the others are requested. Each row holds null
        // until its answer is set at the row's index, in whatever order the answers come.
        for (int i=0; i < rates.size(); i++) {
            if (rates.get(i).get("id").equals(rentalPlanId)) {
                listRates.add(carRate);
            } else {
                listRates.add(null);
                // The null placeholder is added before the request goes out, so the callback's
                // listRates.set(i, …) always finds a slot at index i.
                getRentalPlanRate(i);
            }
        }

        // An empty response shows the no-rate-plan layout in place of the list. Continue is still
        // wired up, and with selectedIndex at -1 it books nothing.
        if(rates.size() > 0) {
            rPRAdapter = new RentalPlanRateAdapter(this, rates, listRates, onclickInterface);
            recyclerView.setAdapter(rPRAdapter);

            layoutNoRatePlan.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            layoutNoRatePlan.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnContinue.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedIndex > -1) {
                    startBookActivity();
                }
            }
        });
    }

    /**
     * Clears both lists first so a repeat call does not append to an earlier result. The progress
     * view stays up until setDataToView hides it; an error, null or unreadable result leaves the
     * plans empty.
     */
    private void getAssociativeRentalPlans() {
        rates.clear();
        rateIds.clear();

        CommonFunctions.showProgress(true, progressBarView, mainView);

        Hashtable<String, String> params = new Hashtable<>();

        // Asks for the plans linked to the current plan at this location and supplier.
        params.put("action", "veh-associative-rental-plans");
        params.put("providerCode", CommonFunctions.getProviderCode(RentalPlanRateActivity.this));
        params.put("userId", CommonFunctions.getUserId(RentalPlanRateActivity.this));
        params.put("rentalPlanId", rentalPlanId);
        params.put("locationId", locationId);
        params.put("supplier", supplier);

        new ClientProxy(RentalPlanRateActivity.this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject resultObj = new JSONObject(result);
                        // A result without success is taken as an error body: parseErrorRes
                        // reports it and the screen opens with no plans.
                        if (resultObj.getJSONObject("result").has("success")) {

                            // A success body without vehAssociativeRentalPlans throws
                            // JSONException, which shows the screen without plans.
                            JSONArray jsonArray = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONArray("vehAssociativeRentalPlans");
                            insertIntoList(jsonArray);

                            setDataToView();
                        } else {
                            CommonFunctions.parseErrorRes(context, resultObj);
                            setDataToView();
                        }
                    } else {
                        // A null result shows the generic service error message, then the screen
                        // opens with no plans.
                        Toast.makeText(RentalPlanRateActivity.this.getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        setDataToView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setDataToView();
                }

            }
        }).execute(params);
    }

    /**
     * Each plan keeps only id, name, description and a "selected" flag. The row whose id equals
     * rentalPlanId starts selected. A plan that fails to parse is skipped, and the others stay.
     */
    private void insertIntoList(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Hashtable<String, String> rate = new Hashtable();
                rate.put("id", jsonArray.getJSONObject(i).getString("id"));
                rate.put("name", jsonArray.getJSONObject(i).getString("name"));
                rate.put("description", jsonArray.getJSONObject(i).getString("description"));

                if (jsonArray.getJSONObject(i).getString("id").equals(rentalPlanId)) {
                    rate.put("selected", "YES");
                    // rates.size() before the add is this row's index. If the current plan is the
                    // third to parse, selectedIndex becomes 2, even when an earlier plan was
                    // skipped, because skipped plans never reach rates.
                    selectedIndex = rates.size();
                } else {
                    rate.put("selected", "NO");
                }
                rates.add(rate);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // On the first load rPRAdapter is still null here, because setDataToView creates it only
        // after this method returns.
        if (rPRAdapter != null) {
            rPRAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Prices the plan at rates[index] for the same trip and car, writes the answer into
     * listRates[index] and redraws the list. Each outcome handled below fills that slot with a map
     * that is not null, so the row stops counting as pending.
     */
    private void getRentalPlanRate(int index) {
        // A final copy so the anonymous callback can use the index.
        final int rPlanIndex = index;
        final String rateId = rates.get(rPlanIndex).get("id");

        Hashtable<String, String> params = new Hashtable<>();
        params.put("action", "veh-avail-rate");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));

        params.put("pickupLocation", requestInfo.get("pickupLocation"));
        params.put("pickupLocationId", requestInfo.get("pickupLocationId"));
        params.put("pickupDate", requestInfo.get("pickupDate"));
        params.put("pickupTime", requestInfo.get("pickupTime"));

        params.put("returnLocation", requestInfo.get("returnLocation"));
        params.put("returnLocationId", requestInfo.get("returnLocationId"));
        params.put("returnDate", requestInfo.get("returnDate"));
        params.put("returnTime", requestInfo.get("returnTime"));

        // Supplier and tmpCarId come from the current plan's rate, so each request prices the same
        // car under another plan id.
        params.put("supplier", carRate.get("supplier"));
        params.put("rentalPlanId", rateId);
        params.put("tmpCarId",carRate.get("tmpCarId"));

        new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject resultObj = new JSONObject(result);
                        if (resultObj.getJSONObject("result").has("success")) {
                            JSONObject body = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body");

                            if (body.getJSONObject("vehAvailRate").has("cars")) {
                                // Only the first car and its first rate are used. An empty array
                                // throws JSONException, which leaves the row without a rate.
                                JSONArray jsonArray = body.getJSONObject("vehAvailRate").getJSONArray("cars").getJSONObject(0).getJSONArray("rates");

                                HashMap<String, String> planRate = new HashMap<String, String>();
                                planRate.put("supplier", jsonArray.getJSONObject(0).getString("supplier"));
                                planRate.put("supplierLogo", jsonArray.getJSONObject(0).getString("supplierLogo"));

                                // The server's estimateAmount is stored under the key
                                // estimatedAmount in both branches.
                                if (isPrepay) {
                                    planRate.put("type", "PREPAY");
                                    planRate.put("tmpCarId", jsonArray.getJSONObject(0).getJSONObject("prepay").getString("tmpCarId"));
                                    planRate.put("amount", jsonArray.getJSONObject(0).getJSONObject("prepay").getString("amount"));
                                    planRate.put("dueAmount", jsonArray.getJSONObject(0).getJSONObject("prepay").getString("dueAmount"));
                                    planRate.put("estimatedAmount", jsonArray.getJSONObject(0).getJSONObject("prepay").getString("estimateAmount"));
                                    planRate.put("taxesDetail", jsonArray.getJSONObject(0).getJSONObject("prepay").getString("taxesDetail"));
                                    planRate.put("currency", jsonArray.getJSONObject(0).getJSONObject("prepay").getString("currency"));
                                } else {
                                    planRate.put("type", "POD");
                                    planRate.put("tmpCarId", jsonArray.getJSONObject(0).getJSONObject("pod").getString("tmpCarId"));
                                    planRate.put("amount", jsonArray.getJSONObject(0).getJSONObject("pod").getString("amount"));
                                    planRate.put("dueAmount", jsonArray.getJSONObject(0).getJSONObject("pod").getString("dueAmount"));
                                    planRate.put("estimatedAmount", jsonArray.getJSONObject(0).getJSONObject("pod").getString("estimateAmount"));
                                    planRate.put("taxesDetail", jsonArray.getJSONObject(0).getJSONObject("pod").getString("taxesDetail"));
                                    planRate.put("currency", jsonArray.getJSONObject(0).getJSONObject("pod").getString("currency"));
                                }

                                listRates.set(rPlanIndex, planRate);
                                rPRAdapter.notifyDataSetChanged();
                            } else {
                                // No cars means this plan has no rate. As with every failure
                                // below, the row gets a map holding only tmpCarId "0".
                                HashMap<String, String> planRate = new HashMap<String, String>();
                                planRate.put("tmpCarId", "0");

                                listRates.set(rPlanIndex, planRate);
                                rPRAdapter.notifyDataSetChanged();
                            }
                        } else {
                            HashMap<String, String> planRate = new HashMap<String, String>();
                            planRate.put("tmpCarId", "0");

                            listRates.set(rPlanIndex, planRate);
                            rPRAdapter.notifyDataSetChanged();

                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    } else {
                        // A null result leaves the row without a rate, like an error.
                        HashMap<String, String> planRate = new HashMap<String, String>();
                        planRate.put("tmpCarId", "0");

                        listRates.set(rPlanIndex, planRate);
                        rPRAdapter.notifyDataSetChanged();

                        Toast.makeText(RentalPlanRateActivity.this.getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    HashMap<String, String> planRate = new HashMap<String, String>();
                    planRate.put("tmpCarId", "0");

                    listRates.set(rPlanIndex, planRate);
                    rPRAdapter.notifyDataSetChanged();
                }

            }
        }).execute(params);
    }

    private void listSelected(int position) {

        // A row whose rate is still null, because its request is pending, can't be chosen. A
        // failed row's placeholder map is not null, so that row can be.
        if (listRates.get(position) != null) {
            for (int i=0; i < rates.size(); i++) {
                if (i == position) {
                    rates.get(i).put("selected", "YES");
                } else {
                    rates.get(i).put("selected", "NO");
                }
            }
            selectedIndex = position;
        }

        // Redraws the list even when the click changed nothing.
        rPRAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the row's rate from listRates as selectedRate and its plan entry from rates, selected
     * flag included, as rentalPlan. The two lists share indexes, so selectedIndex picks a matching
     * pair.
     */
    private void startBookActivity() {
        Intent bookIntent = new Intent(this, BookActivity.class);
        bookIntent.putExtra("selectedCar", carData);
        bookIntent.putExtra("selectedRate", listRates.get(selectedIndex));
        bookIntent.putExtra("rentalPlan", rates.get(selectedIndex));
        bookIntent.putExtra("requestInfo", requestInfo);
        startActivity(bookIntent);
    }
}
