/*
 * Lists the rental providers stored in the local database and routes the user onward when one is
 * tapped. The list is read once in onCreate and handed to ProviderAdapter together with a click
 * callback. The callback checks the login state: a signed-in user who taps their own provider goes
 * to the search form, and one who taps a different provider goes to the logout screen. A guest's
 * choice is saved in shared preferences before the login screen opens. It also holds a builder for
 * a dialog that lists five sample product cards.
 */
package com.norsavio.aerovisionrentacar;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.adapters.ProviderAdapter;
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;
import com.norsavio.aerovisionrentacar.db.UserDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.Hashtable;

public class ProviderActivity extends AppActivity {

    private View mainView;
    private View progressBarView;

    private RecyclerView recyclerView;

    LinearLayout layoutNoProviders;

    private ProviderAdapter pAdapter;

    private UserDbHelper userDb = null;

    private ProviderDbHelper providerDb = null;

    private boolean activityStart = true;

    private String selectedProvider = "";
    private String selectedProviderId = "";
    private String selectedProviderCode = "";

    /**
     * Each row is a key/value table from ProviderDbHelper; it is filled in onCreate before the
     * adapter is built.
     */
    private ArrayList<Hashtable<String, String>> providers = new ArrayList<>();

    /**
     * Created in initializeListeners and passed into each new ProviderAdapter, so it must exist
     * before setDataToView runs.
     */
    private onClickProviderInterface onclickInterface;

    private int clickedItemPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider);

        userDb = new UserDbHelper(ProviderActivity.this);

        providerDb = new ProviderDbHelper(ProviderActivity.this);

        CommonFunctions.changeLanguage(ProviderActivity.this);

        CommonFunctions.showAppVersion(ProviderActivity.this);

        // getProviders must run before setDataToView, which decides between the list and the empty
        // view from the size of providers.
        findViewsById();
        initializeListeners();
        getProviders();
        setDataToView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);

        recyclerView = findViewById(R.id.recyclerView);

        layoutNoProviders = findViewById(R.id.layoutNoProviders);
    }
    private void getProviders() {
        providers = providerDb.getProviderDetails();
    }

    private void initializeListeners() {
        onclickInterface = new onClickProviderInterface() {
            @Override
            public void layoutClick(int position, String providerCode) {
                if (CommonFunctions.isLogged(ProviderActivity.this)) {
                    // A signed-in user whose stored provider code differs from the tapped one is
                    // sent to log out, and the new choice is not saved.
                    if (!providerCode.equals(CommonFunctions.getProviderCode(ProviderActivity.this))) {
                        startLogoutActivity();
                    } else {
                        // Only these two branches save the tapped provider before the next screen
                        // opens.
                        clickedItemPosition = position;
                        selectedProviderCode = providerCode;

                        setProvider();

                        startSearchFormActivity();
                    }
                } else {
                    clickedItemPosition = position;
                    selectedProviderCode = providerCode;

                    setProvider();

                    startLoginActivity();
                }
            }
        };
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
    }

    private void setDataToView() {
        // With no providers, the adapter is never set and the empty-state layout is shown instead
        // of the list.
        if (providers.size() > 0) {
            pAdapter = new ProviderAdapter(this, providers, onclickInterface);
            recyclerView.setAdapter(pAdapter);

            layoutNoProviders.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            layoutNoProviders.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the chosen code under PROVIDERCODE. commit() writes synchronously, so the value is
     * saved before the next activity starts.
     */
    private void setProvider() {
        SharedPreferences settings = getSharedPreferences("AEROVISIONRENTACAR", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("PROVIDERCODE", selectedProviderCode);

        editor.commit();
    }

    private void startSearchFormActivity() {
        Intent intent = new Intent(ProviderActivity.this, SearchFormActivity.class);
        startActivity(intent);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(ProviderActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Builds and shows a dialog whose container holds one card per loop pass, each with a
     * placeholder name and price. The dialog's close icon cancels it.
     */
    private void createCdpPcDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProviderActivity.this);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(ProviderActivity.this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_custom_cdp, null);
        alertDialogBuilder.setView(view);

        LinearLayout layoutCDP = view.findViewById(R.id.layoutCDP);
        LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The loop runs for i = 0 through 4, giving five cards labelled " Product0 " to " Product4
        // " and "$0" to "$4".
        for (int i = 0; i <= 4; i++) {

            CardView cardview = new CardView(this);
            cardview.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            cardview.setRadius(10);
            cardview.setCardElevation(4);
            cardview.setOutlineSpotShadowColor(getResources().getColor(R.color.colorBlack));
            cardview.setOutlineSpotShadowColor(getResources().getColor(R.color.colorBlack));
            cardview.setUseCompatPadding(true);

            LinearLayout cardLayout = new LinearLayout(this);
            cardLayout.setOrientation(LinearLayout.VERTICAL);


            TextView textProductName = new TextView(ProviderActivity.this);
            textProductName.setText(" Product" + i + "    ");
            cardLayout.addView(textProductName);

            TextView textProductPrice = new TextView(ProviderActivity.this);
            textProductPrice.setText("  $" + i + "     ");
            cardLayout.addView(textProductPrice);

            Button button = new Button(this);
            button.setId(i + 1);
            button.setText("Add To Cart");
            button.setLayoutParams(buttonLP);

            cardview.addView(cardLayout);

            layoutCDP.addView(cardview);
        }

        // The dialog must be created before the close listener so that the listener can cancel
        // that instance.
        final AlertDialog alertDialog = alertDialogBuilder.create();


        ImageView btnCloseDialog = view.findViewById(R.id.btnCloseDialog);
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Lets the adapter pass the tapped row's position and provider code back to this activity.
     */
    public interface onClickProviderInterface {
        void layoutClick(int position, String providerCode);
    }

    /**
     * Public so that code holding this activity can also open the logout screen.
     */
    public void  startLogoutActivity() {
        Intent intent = new Intent(ProviderActivity.this, LogoutActivity.class);
        startActivity(intent);
    }
}
