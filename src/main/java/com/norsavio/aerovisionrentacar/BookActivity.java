package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the chosen car, rental plan, rate and dates and books them with veh-res; a guest signs up
 * first through RegisterPopupActivity. The booking opens PurchaseConfirmActivity.
 */
public class BookActivity extends AppActivity {

    private final int REGISTER_POPUP_ACTIVITY_CODE = 1;

    private ImageView imgCar;
    private TextView txtReservedCar, txtCarCompany, txtRentalPlan, txtRentalPlanDesc, txtPkUp, txtRet, txtTotal;
    private Button btnBook;

    private HashMap<String, String> selectedCar, selectedRate, rentalPlan, requestInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selectedCar = (HashMap<String, String>) getIntent().getSerializableExtra("selectedCar");
        selectedRate = (HashMap<String, String>) getIntent().getSerializableExtra("selectedRate");
        rentalPlan = (HashMap<String, String>) getIntent().getSerializableExtra("rentalPlan");
        requestInfo = (HashMap<String, String>) getIntent().getSerializableExtra("requestInfo");

        findViewsById();
        setDataToView();
    }

    private void findViewsById() {
        imgCar = findViewById(R.id.imgCar);
        txtReservedCar = findViewById(R.id.txtReservedCar);
        txtCarCompany = findViewById(R.id.txtCarCompany);
        txtRentalPlan = findViewById(R.id.txtRentalPlan);
        txtRentalPlanDesc = findViewById(R.id.txtRentalPlanDesc);
        txtPkUp = findViewById(R.id.txtPkUp);
        txtRet = findViewById(R.id.txtRet);
        txtTotal = findViewById(R.id.txtTotal);
        btnBook = findViewById(R.id.btnBook);
    }

    private void setDataToView() {
        Glide.with(this).load(selectedCar.get("image")).fitCenter().into(imgCar);

        txtReservedCar.setText(CommonFunctions.styleBoldBlack(getString(R.string.reserved_car) + ":", selectedCar.get("carClass") + " - " + selectedCar.get("carName")));
        txtCarCompany.setText(CommonFunctions.styleBoldBlack(getString(R.string.car_company) + ":", selectedRate.get("supplier")));
        txtRentalPlan.setText(CommonFunctions.styleBoldBlack(getString(R.string.rental_plan) + ":", rentalPlan.get("name")));
        txtRentalPlanDesc.setText(CommonFunctions.styleBoldBlack(getString(R.string.incluye) + ":", rentalPlan.get("description")));
        txtPkUp.setText(CommonFunctions.styleBoldBlack(getString(R.string.pickup) + ":", requestInfo.get("pickupDate") + " | " + requestInfo.get("pickupTime") + " | " + requestInfo.get("pickupLocation")));
        txtRet.setText(CommonFunctions.styleBoldBlack(getString(R.string.returns) + ":", requestInfo.get("returnDate") + " | " + requestInfo.get("returnTime") + " | " + requestInfo.get("returnLocation")));
        String totalLabel = getString("PREPAY".equals(selectedRate.get("type")) ? R.string.txt_prepay_total : R.string.total_due_at_counter);
        txtTotal.setText(CommonFunctions.styleBoldBlack(totalLabel + ":", selectedRate.get("estimatedAmount") + " " + selectedRate.get("currency")));

        btnBook.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonFunctions.isLogged(BookActivity.this)) {
                    book();
                } else {
                    startActivityForResult(new Intent(BookActivity.this, RegisterPopupActivity.class), REGISTER_POPUP_ACTIVITY_CODE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RegisterPopupActivity.backToBook: the guest is now signed up and logged in
        if (requestCode == REGISTER_POPUP_ACTIVITY_CODE && resultCode == RESULT_OK) {
            book();
        }
    }

    private void book() {

        Hashtable<String, String> params = new Hashtable<>();
        params.put("action", "veh-res");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("tmpCarId", selectedRate.get("tmpCarId"));

        new ClientProxy(this, true, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject resultObj = new JSONObject(result);
                        if (resultObj.getJSONObject("result").has("success")) {
                            JSONObject vehRes = resultObj.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("vehRes");

                            // The reservation-detail fields, as PurchaseConfirmActivity reads them
                            HashMap<String, String> reservationInfo = new HashMap<>();
                            for (Iterator<String> keys = vehRes.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                reservationInfo.put(key, vehRes.getString(key));
                            }
                            startPurchaseConfirmActivity(reservationInfo);
                        } else {
                            CommonFunctions.parseErrorRes(context, resultObj);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).execute(params);
    }

    private void startPurchaseConfirmActivity(HashMap<String, String> reservationInfo) {
        Intent intent = new Intent(this, PurchaseConfirmActivity.class);
        intent.putExtra("reservationInfo", reservationInfo);
        startActivity(intent);
        // The quote is taken now; Back from the confirmation does not return to book it again.
        finish();
    }
}
