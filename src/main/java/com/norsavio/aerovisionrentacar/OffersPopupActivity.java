/*
 * Shows the provider's offer images in a fullscreen popup that closes itself when loading fails.
 * onCreate applies the theme, binds the views and sends the offers request through ClientProxy
 * with the provider code and user id. On success the callback stores the pipe-separated images
 * string. setDataToView then splits it into itemImageUrls, sets an OffersAdapter and only then
 * attaches the close button. A null result, an error response or unparsable JSON each end in
 * finish, so the user never sees an empty popup.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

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

public class OffersPopupActivity extends AppActivity
{
    private ImageView btnCloseDialog;
    private View progressBarView, mainView;
    private MaterialCardView cardContent;
    private RecyclerView recyclerView;
    private CircularProgressDrawable circularProgressDrawable;

    /**
     * Pipe-separated image list, set from the response just before setDataToView reads it.
     */
    private String images = "";
    private ArrayList<String> itemImageUrls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout below is inflated under this fullscreen theme
        // without an action bar.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);

        setContentView(R.layout.activity_offers_popup);

        findViewsById();

        getOffersFromWs();
    }

    private void findViewsById()
    {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        btnCloseDialog = findViewById(R.id.btnCloseDialog);
        cardContent = findViewById(R.id.cardContent);
        circularProgressDrawable = CommonFunctions.initCircularProgressDrawable(this);
        recyclerView = findViewById(R.id.recycler);
    }

    /**
     * Called only from the web service callback on success; the close button listener is attached
     * here, so it does nothing while loading. A failed request closes the popup.
     */
    private void setDataToView()
    {
        CommonFunctions.showProgress(false, progressBarView, mainView);

        CommonFunctions.showProviderLogo(this);

        //Create array having filenames for images to be included in carousel.
        String[] imageUrls = images.split("\\|");
        itemImageUrls.clear();

        //Add the items into list of will be displaying in carousel.
        for(int i = 0; i < imageUrls.length; i++){
            // Appends in order, since i equals the list size after clear.
            itemImageUrls.add(i, imageUrls[i]);
        }

        OffersAdapter adapter = new OffersAdapter(this, itemImageUrls);
        recyclerView.setAdapter(adapter);

        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getOffersFromWs() {
        // The progress view covers the main view until setDataToView runs or a failure path
        // finishes the activity.
        CommonFunctions.showProgress(true, progressBarView, mainView);

        Hashtable<String, String> ws_params = new Hashtable<String, String>();
        ws_params.put("action", "offers");
        ws_params.put("providerCode", CommonFunctions.getProviderCode(this));
        // Same request as OffersActivity: the offers action for the stored provider code and user
        // id.
        ws_params.put("userId", CommonFunctions.getUserId(this));

        ClientProxy proxy = new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context ctx) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject response = new JSONObject(result);

                        // A missing result, body or offers object, or images key, throws
                        // JSONException, which closes the popup like a failed request.
                        if (response.getJSONObject("result").has("success")) {
                            JSONObject payload = response.getJSONObject("result").getJSONObject("success").getJSONObject("body");

                            images = payload.getJSONObject("offers").getString("images");

                            setDataToView();
                        } else {
                            // parseErrorRes receives the error response before the popup closes.
                            CommonFunctions.parseErrorRes(ctx, response);
                            finish();
                        }
                    } else {
                        // The toast is shown before finish; a null result gets the generic web
                        // service error message.
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }
            }
        });
        proxy.execute(ws_params);
    }
}
