/*
 * Shows the signed-in user's profile for editing: name and email come from stored user data, and
 * the country spinner is filled from a countries request, then set to the user's stored country.
 * Pressing Update runs validateForm, which copies the form into fields, then asks for
 * confirmation, and only then calls updateProfile, which sends those fields. On success the
 * response is written to the local user table. The screen then reloads itself, or restarts the app
 * at the dashboard when the returned language differs from the stored one. countries and
 * countryCodes are parallel lists that getCountries fills and validateForm reads by index.
 */
package com.norsavio.aerovisionrentacar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;
import com.norsavio.aerovisionrentacar.db.UserDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends AppActivity {


    // Defining Variables
    private View mainView;
    /**
     * CommonFunctions.showProgress switches between this view and mainView during loading.
     */
    private View progressBarView;

    // declare ui variables
    private EditText edtFirstName, edtLastName, edtEmail, edtPhone, edtCountry;
    private Spinner spinnerProvider, spinnerLanguage, spinnerCountry;
    private Button btnUpdate;

    // declare variables
    private String firstName, lastName, countryText, countryCode, providerText, languageText;
    /**
     * The country label is replaced in onCreate by a string resource. It is both the spinner's
     * first item and the value validateForm treats as no country chosen.
     */
    private String defaultSpinnerProviderLabel = "Preferred Provider", defaultSpinnerCountryLabel = "Select Country";
    private String [] languages = {"English", "Espanol"};
    private ArrayList<String> providers = new ArrayList<>();
    /**
     * Index-aligned with countryCodes: both hold the placeholder at index 0 (code ""), and the
     * server's item i at index i + 1.
     */
    private ArrayList<String> countries = new ArrayList<>();
    private ArrayList<String> countryCodes = new ArrayList<>();

    private ProviderDbHelper providerDb = null;
    private UserDbHelper userDb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        // add toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // add back button to the toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        CommonFunctions.showProviderLogo(this);

        providerDb = new ProviderDbHelper(UpdateProfileActivity.this);
        userDb = new UserDbHelper(UpdateProfileActivity.this);

        // Must be set before setDataToView runs getCountries, because that method inserts this
        // label at index 0, and validateForm compares against the same string.
        defaultSpinnerCountryLabel = getString(R.string.select_country);

        findViewsById();
        CommonFunctions.showProgress(true, progressBarView, mainView);

        setDataToView();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void findViewsById(){

        // find main and progressbar view
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);

        // find ui fields
        edtFirstName = findViewById(R.id.edtFirstName);
        edtLastName = findViewById(R.id.edtLastName);
        edtEmail = findViewById(R.id.edtEmail);
        edtPhone = findViewById(R.id.edtPhone);
        spinnerCountry = findViewById(R.id.spinnerCountry);

        btnUpdate = findViewById(R.id.btnUpdate);

    }

    /**
     * Hides the loader, wires the Update button, fills the text fields from stored user data, then
     * starts the country request that fills the spinner.
     */
    private void setDataToView(){

        // show main view and hide progressbar view
        CommonFunctions.showProgress(false, progressBarView, mainView);

        btnUpdate.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation runs before the dialog opens, so the fields updateProfile reads are
                // already set when YES is pressed.
                if(validateForm()){

                    AlertDialog.Builder builder = new AlertDialog.Builder(UpdateProfileActivity.this);

                    builder.setTitle("Update Profile");
                    builder.setCancelable(false);
                    builder.setMessage("Would you like to update your profile?");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request is sent only after YES; NO just closes the dialog and
                            // leaves the form as it was.
                            updateProfile();

                        }
                    });

                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();

                }

            }
        });


        edtFirstName.setText(CommonFunctions.getUserFirstName(this));
        edtLastName.setText(CommonFunctions.getUserLastName(this));
        edtEmail.setText(CommonFunctions.getUserEmail(this));

        // The code and number are joined by one space, e.g. code "+1" and number "234" show as "+1
        // 234"; the phone field is not sent in the update.
        String phone = CommonFunctions.getUserPhoneCode(this) + " " + CommonFunctions.getUserPhone(this);
        edtPhone.setText(phone);

        getCountries();
    }


    /**
     * Reads the form into fields that updateProfile sends afterwards, so it must run first. Before
     * getCountries succeeds the spinner has no item, which counts as no country chosen.
     */
    private boolean validateForm() {

        // get the data from form
        firstName = edtFirstName.getText().toString();
        lastName = edtLastName.getText().toString();
        countryText = spinnerCountry.getSelectedItem() == null ? defaultSpinnerCountryLabel : spinnerCountry.getSelectedItem().toString();
        // Maps the chosen name back to its code by position. For example, if the third server
        // country is selected, its index is 3 in both lists, so it returns the third server code.
        // The placeholder maps to "".
        countryCode = countryCodes.get(countries.indexOf(countryText));

        boolean cancel = false;
        View focusView = null;
        String msgError = "";

        // first name validation
        if (TextUtils.isEmpty(firstName)) {
            msgError = getString(R.string.error_fname_required);
            focusView = edtFirstName;
            cancel = true;
        }
        // last name validation
        else if (TextUtils.isEmpty(lastName)) {
            msgError = getString(R.string.error_lname_required);
            focusView = edtLastName;
            cancel = true;
        }
        // country validation
        else if (TextUtils.isEmpty(countryText) || countryText.equals(defaultSpinnerCountryLabel)) {
            msgError = getString(R.string.error_country_required);
            focusView = spinnerCountry;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the update and focus the first form field with an error.
            focusView.requestFocus();

            Toast.makeText(getBaseContext(), msgError, Toast.LENGTH_SHORT).show();
        }

        return !cancel;
    }


    /**
     * Shows the loader and posts the update-profile action. Every branch of the response hides the
     * loader again, including the JSON error branch.
     */
    private void updateProfile(){

        CommonFunctions.showProgress(true, progressBarView, mainView);

        Hashtable<String, String> request = new Hashtable<>();
        request.put("action", "update-profile");
        // Provider code and user id are read from stored settings, not from the form.
        request.put("providerCode", CommonFunctions.getProviderCode(this));
        request.put("userId", CommonFunctions.getUserId(this));
        // personal details
        request.put("firstName", firstName);
        request.put("lastName", lastName);
        // The form has no language choice: the stored language is kept.
        request.put("language", CommonFunctions.getUserLanguage(this));
        // address
        request.put("countryCode", countryCode);

        new ClientProxy(UpdateProfileActivity.this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String output, Context ctx) throws JSONException {

                try {

                    if (output != null) {

                        // wrap plain String with JSONObject
                        JSONObject jsonObject = new JSONObject(output);

                        if(jsonObject.getJSONObject("result").has("success")){


                            // Any missing key in this path, such as me, message or one of me's
                            // fields, throws JSONException, and nothing is stored.
                            JSONObject updateProfile = jsonObject.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("updateProfile");
                            JSONObject me = updateProfile.getJSONObject("me");
                            String msg = updateProfile.getString("message");

                            Hashtable<String, String> result = new Hashtable<String, String>();
                            result.put("firstName", me.getString("firstName"));
                            result.put("lastName", me.getString("lastName"));
                            result.put("language", me.getString("language"));

                            // The country name comes from the spinner text chosen locally; only
                            // the code comes from the response.
                            result.put("country", countryText);
                            result.put("countryCode", me.getString("countryCode"));

                            String newLang = me.getString("language");
                            String currLang = CommonFunctions.getUserLanguage(UpdateProfileActivity.this);

                            // The user row to update is chosen by the email returned in the
                            // response, not by the email field on screen.
                            userDb.update(me.getString("email"), result);

                            CommonFunctions.showProgress(false, progressBarView, mainView);

                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();

                            // The comparison ignores case: "English" against "english" counts as
                            // unchanged and reloads this screen, while "English" against "Espanol"
                            // restarts at the dashboard.
                            if(!newLang.toLowerCase().equals(currLang.toLowerCase())){
                                startDashboardActivity();
                            }
                            else {
                                // The screen relaunches itself with its own intent, so onCreate
                                // fills the form again from the stored data.
                                finish();
                                startActivity(getIntent());
                            }
                        }
                        else {

                            CommonFunctions.showProgress(false, progressBarView, mainView);

                            // A response without success is passed to
                            // CommonFunctions.parseErrorRes, which is given the context and the
                            // whole response object.
                            CommonFunctions.parseErrorRes(ctx, jsonObject);
                        }
                    }
                    else {

                        CommonFunctions.showProgress(false, progressBarView, mainView);

                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                    // On a parse error the loader is hidden but no message is shown, and the form
                    // keeps its values.
                    CommonFunctions.showProgress(false, progressBarView, mainView);
                }
            }
        }).execute(request);
    }

    /**
     * Clears both lists and puts the placeholder back at index 0 before the request. The
     * placeholder is added at once, so validateForm can find it even while the response is still
     * pending.
     */
    private void getCountries(){
        countries.clear();
        countryCodes.clear();
        // add items to arraylist
        countries.add(0, defaultSpinnerCountryLabel);
        countryCodes.add(0, "");

        Boolean showLoader = true;

        Hashtable<String, String> request = new Hashtable<>();
        request.put("action", "countries");
        request.put("providerCode", CommonFunctions.getProviderCode(this));
        request.put("userId", CommonFunctions.getUserId(this));
        // The latinAmerica filter limits which countries the server sends for the spinner.
        request.put("filter", "latinAmerica");

        // showLoader is passed for both flag arguments, so both are true for this request, while
        // the other requests in this file pass false and true.
        new ClientProxy(UpdateProfileActivity.this, showLoader, showLoader, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String output, Context ctx) throws JSONException {

                try {

                    if (output != null) {

                        // wrap plain String with JSONObject
                        JSONObject jsonObject = new JSONObject(output);

                        if(jsonObject.getJSONObject("result").has("success")){

                            JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONArray("countries");

                            // add items after the default label
                            for (int i=0; i < jsonArray.length(); i++){

                                // The offset of one keeps the placeholder at index 0; e.g. server
                                // item 0 goes to index 1 in both lists, so they stay aligned.
                                countries.add(i + 1, jsonArray.getJSONObject(i).getString("name"));
                                countryCodes.add(i + 1, jsonArray.getJSONObject(i).getString("code"));
                            }

                            // fill the datasets to spinner
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(UpdateProfileActivity.this,
                                    android.R.layout.simple_spinner_dropdown_item, countries);

                            // Setting adapter to the spinner
                            spinnerCountry.setAdapter(adapter);

                            String userCountryCode = CommonFunctions.getUserCountryCode(UpdateProfileActivity.this);

                            // The stored country is found by code, not by name, and its index in
                            // countryCodes is also its spinner position.
                            int pos = countryCodes.indexOf(userCountryCode);
                            spinnerCountry.setSelection(pos);
                        }
                        else {

                            CommonFunctions.parseErrorRes(ctx, jsonObject);
                        }
                    }
                    else {

                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Parse errors are only printed; the spinner keeps whatever adapter it had,
                    // and the lists hold only what was added so far.
                    e.printStackTrace();
                }
            }
        }).execute(request);
    }

    /**
     * Starts the dashboard in a new task and clears the current one, so no screen left from before
     * the language change stays on the back stack.
     */
    public void startDashboardActivity(){

        Intent intent = new Intent(UpdateProfileActivity.this, DashboardActivity.class);
        // Clear Task Activity Flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
