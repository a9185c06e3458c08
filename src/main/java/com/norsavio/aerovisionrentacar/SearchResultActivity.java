/*
 * Shows the cars a rental search returns and lets the user pick one rate. onCreate copies the
 * requestInfo extra, wires the views and click callback, then starts one veh-avail-rate request.
 * Its reply is parsed into two parallel lists: car i's fields go in list and car i's rates go in
 * childList at the same index. setDataToView then hands both lists to SearchResultAdapter, or
 * shows the empty layout. An amount tap comes back through onclickInterface and starts
 * RentalPlanRateActivity with the chosen car, the chosen rate and the original requestInfo.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.adapters.SearchResultAdapter;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cars found for the requestInfo search (veh-avail-rate), each with its suppliers' prepay and pod
 * rates; an amount tap opens RentalPlanRateActivity for that car and rate.
 */
public class SearchResultActivity extends AppActivity {

    private View mainView, progressBarView;
    private RecyclerView recyclerView;
    private LinearLayout layoutNoCars;

    /**
     * Copy of the search request; it seeds the web service params and is passed whole to both the
     * adapter and the next screen.
     */
    private Hashtable<String, String> requestInfo;
    /**
     * Parallel to childList: entry i holds car i's fields and childList entry i holds its rates,
     * so both must grow together.
     */
    private ArrayList<Hashtable<String, String>> list = new ArrayList<>();
    private ArrayList<ArrayList<Hashtable<String, String>>> childList = new ArrayList<>();
    private onClickSearchResultInterface onclickInterface;

    public interface onClickSearchResultInterface {
        void layoutClick(int position);

        void amountClick(Hashtable<String, String> carItem, Hashtable<String, String> childRate, String amount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extra must be present and free of null keys and values, since the Hashtable copy
        // constructor throws NullPointerException on any of them.
        requestInfo = new Hashtable<>((HashMap<String, String>) getIntent().getSerializableExtra("requestInfo"));

        // Order matters: the views must be found before initializeListeners sets the layout
        // manager and before the reply reaches setDataToView.
        findViewsById();
        initializeListeners();
        getCarsFromWs();
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutNoCars = findViewById(R.id.layoutNoCars);
    }

    private void initializeListeners() {
        // Row taps do nothing; only an amount tap leaves this screen.
        onclickInterface = new onClickSearchResultInterface() {
            @Override
            public void layoutClick(int position) { }

            @Override
            public void amountClick(Hashtable<String, String> carItem, Hashtable<String, String> childRate, String amount) {
                startRentalPlanRateActivity(carItem, childRate);
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void getCarsFromWs() {

        // Progress stays up until onResultAvailable hides it, whatever the outcome.
        CommonFunctions.showProgress(true, progressBarView, mainView);

        // The search fields of requestInfo go as they are; the server ignores the plan's texts.
        Hashtable<String, String> params = new Hashtable<>(requestInfo);
        // These puts run after the copy, so they override any same-named keys from requestInfo;
        // Hashtable.put throws on a null value, so both lookups must return non-null.
        params.put("action", "veh-avail-rate");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));

        new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {
                CommonFunctions.showProgress(false, progressBarView, mainView);
                try {
                    if (result != null) {
                        JSONObject resultObj = new JSONObject(result);
                        // A reply without result.success is treated as an error reply and handed
                        // to parseErrorRes.
                        if (resultObj.getJSONObject("result").has("success")) {
                            // A missing level on this path throws JSONException, which the catch
                            // below swallows, leaving any cars already inserted in place.
                            JSONArray cars = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("vehAvailRate").getJSONArray("cars");
                            insertIntoList(cars);
                        } else {
                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs on every outcome, including a null reply or a parse error, so the user ends
                // on either the car list or the no-cars layout.
                setDataToView();
            }
        }).execute(params);
    }

    /**
     * One row per car, and for each car one child row per supplier and payment type, carrying what
     * RentalPlanRateActivity reads from its carRate.
     */
    private void insertIntoList(JSONArray cars) throws JSONException {
        // Every car must carry each of these fields; otherwise getString throws JSONException and
        // the loop stops.
        String[] carKeys = {"carClass", "carName", "passengerQuantity", "baggageQuantity", "transmissionType", "airCondition", "image"};
        for (int i = 0; i < cars.length(); i++) {
            Hashtable<String, String> car = new Hashtable<>();
            for (String key : carKeys) {
                car.put(key, cars.getJSONObject(i).getString(key));
            }

            ArrayList<Hashtable<String, String>> carRates = new ArrayList<>();
            JSONArray rates = cars.getJSONObject(i).getJSONArray("rates");
            for (int j = 0; j < rates.length(); j++) {
                // Each supplier entry yields two children, prepay then pod. A car with suppliers A
                // and B gets A PREPAY, A POD, B PREPAY, B POD. Both objects must exist, or the
                // exception ends the parse before this car is added.
                for (String type : new String[]{"prepay", "pod"}) {
                    JSONObject rate = rates.getJSONObject(j).getJSONObject(type);
                    Hashtable<String, String> child = new Hashtable<>();
                    child.put("type", type.equals("prepay") ? "PREPAY" : "POD");
                    child.put("supplier", rates.getJSONObject(j).getString("supplier"));
                    child.put("supplierLogo", rates.getJSONObject(j).getString("supplierLogo"));
                    child.put("locationId", rates.getJSONObject(j).getString("locationId"));
                    child.put("tmpCarId", rate.getString("tmpCarId"));
                    child.put("amount", rate.getString("amount"));
                    child.put("dueAmount", rate.getString("dueAmount"));
                    // The JSON field is estimateAmount but the child key is estimatedAmount, which
                    // SearchResultChildAdapter reads for its button label.
                    child.put("estimatedAmount", rate.getString("estimateAmount"));
                    child.put("taxesDetail", rate.getString("taxesDetail"));
                    child.put("currency", rate.getString("currency"));
                    carRates.add(child);
                }
            }

            // A car is added only after all its rates have parsed, so a failure inside a car never
            // leaves list and childList with different lengths.
            list.add(car);
            childList.add(carRates);
        }
    }

    private void setDataToView() {
        if (list.size() > 0) {
            // A fresh adapter is built on every call over the same lists.
            recyclerView.setAdapter(new SearchResultAdapter(this, list, childList, requestInfo, onclickInterface));
            layoutNoCars.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            layoutNoCars.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void startRentalPlanRateActivity(Hashtable<String, String> carItem, Hashtable<String, String> childRate) {
        Intent intent = new Intent(this, RentalPlanRateActivity.class);
        // The location name comes from the search's pickupLocation, but locationId and supplier
        // come from the chosen rate. Hashtable.get gives null for any absent key, and that null is
        // passed on.
        intent.putExtra("rentalPlan", requestInfo.get("rentalPlan"));
        intent.putExtra("rentalPlanId", requestInfo.get("rentalPlanId"));
        intent.putExtra("locationName", requestInfo.get("pickupLocation"));
        intent.putExtra("locationId", childRate.get("locationId"));
        intent.putExtra("supplier", childRate.get("supplier"));
        intent.putExtra("selectedCar", carItem);
        intent.putExtra("carRate", childRate);
        intent.putExtra("requestInfo", requestInfo);
        startActivity(intent);
    }
}
