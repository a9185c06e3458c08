/*
 * Loads the provider's offer images from the web service and shows them in a RecyclerView.
 * onCreate binds the views and then calls getOffersFromWs. That method shows the progress view,
 * sends the action, provider code and user id through ClientProxy, and its callback stores the
 * pipe-separated images string in the images field. setDataToView then splits that field into
 * itemImageUrls and hands the list to a new OffersAdapter. On any failure the progress view is
 * hidden and the screen stays open with nothing shown.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.google.android.material.card.MaterialCardView;
import com.norsavio.aerovisionrentacar.adapters.OffersAdapter;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersActivity extends AppActivity {

    private View progressBarView, mainView;
    private MaterialCardView cardContent;
    private RecyclerView recyclerView;
    private CircularProgressDrawable circularProgressDrawable;

    /**
     * Raw pipe-separated image list from the last successful response; it stays empty until the
     * callback fills it.
     */
    private String images = "";
    /**
     * Reused across calls: cleared and refilled in setDataToView, then handed to the adapter.
     */
    private ArrayList<String> itemImageUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offers);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                finish();
            }
        });

        findViewsById();

        // The request starts in every onCreate, so a recreated activity fetches the offers again.
        getOffersFromWs();
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        cardContent = findViewById(R.id.cardContent);
        circularProgressDrawable = CommonFunctions.initCircularProgressDrawable(this);
        recyclerView = findViewById(R.id.recycler);
    }

    private void setDataToView() {
        CommonFunctions.showProgress(false, progressBarView, mainView);

        CommonFunctions.showProviderLogo(this);

        //Create array having filenames for images to be included in carousel.
        String[] imageUrls = images.split("\\|");
        itemImageUrls.clear();

        //Add the items into list of will be displaying in carousel.
        for(int i = 0; i < imageUrls.length; i++){
            // After clear, index i always equals the current size, so each element is appended in
            // split order.
            itemImageUrls.add(i, imageUrls[i]);
        }

        // A new adapter is built on each call instead of notifying an existing one.
        OffersAdapter adapter = new OffersAdapter(this, itemImageUrls);
        recyclerView.setAdapter(adapter);
    }

    private void getOffersFromWs() {
        // Progress stays shown until a callback branch hides it, either through setDataToView or
        // directly.
        CommonFunctions.showProgress(true, progressBarView, mainView);

        Hashtable<String, String> ws_params = new Hashtable<String, String>();
        ws_params.put("action", "offers");
        ws_params.put("providerCode", CommonFunctions.getProviderCode(this));
        ws_params.put("userId", CommonFunctions.getUserId(this));

        ClientProxy proxy = new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context ctx) throws JSONException {
                try {
                    // A null result gets the generic web service error toast instead of being
                    // parsed.
                    if (result != null) {
                        JSONObject response = new JSONObject(result);

                        // A missing result, body or offers object, or images key, throws
                        // JSONException, which is only printed; the screen shows no offers.
                        if (response.getJSONObject("result").has("success")) {
                            JSONObject payload = response.getJSONObject("result").getJSONObject("success").getJSONObject("body");

                            images = payload.getJSONObject("offers").getString("images");

                            setDataToView();
                        } else {
                            // The error response goes to parseErrorRes; unlike the popup, this
                            // screen stays open with no offers shown.
                            CommonFunctions.parseErrorRes(ctx, response);
                            CommonFunctions.showProgress(false, progressBarView, mainView);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        CommonFunctions.showProgress(false, progressBarView, mainView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CommonFunctions.showProgress(false, progressBarView, mainView);
                }
            }
        });
        proxy.execute(ws_params);
    }
}
