/*
 * Runs the first step of sign-up: a form that collects name, email, password, phone with country
 * code, language and preferred provider. On creation it sets up the language toggle, reads the
 * provider and country lists from the local database helpers, and then binds them to the spinners.
 * Pressing sign-up checks the form and asks the user to confirm the phone number. After a YES, the
 * email is sent to the server for validation, and only a success reply forwards every field as
 * Intent extras to RegisterTwoActivity.
 */
package com.norsavio.aerovisionrentacar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.norsavio.aerovisionrentacar.adapters.ProviderSpinnerAdapter;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.db.CountryDbHelper;
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;
import com.norsavio.aerovisionrentacar.db.UserDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppActivity {

    //view objects
    private View mainView, progressBarView;
    private LinearLayout otherLayout;

    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtPhone;
    private Spinner spinnerCountryCode;
    private Spinner spinnerLanguage;
    private Spinner spinnerProvider;
    private Button btnSignUp;

    //register user input
    private String firstName, lastName, password, email, phone, countryText,
            languageText, providerText, phoneWithoutCode;
    /**
     * Placeholder shown as the first provider entry; validateForm rejects it as a choice. onCreate
     * replaces the literal with the localized string before getProviders inserts it, so the two
     * always match.
     */
    private String defaultSpinnerProviderLabel = "Preferred Provider";


    /**
     * Fixed labels for the language spinner; the selected label is forwarded as-is in the
     * languageText extra.
     */
    private String[] languages = new String[]{"English", "Espanol"};
    private ArrayList<String> countries = new ArrayList<String>();
    private ArrayList<String> providers = new ArrayList<String>();
    /**
     * Kept index-aligned with providers: entry i is the image for provider i, and
     * ProviderSpinnerAdapter receives both lists together.
     */
    private ArrayList<String> providerImgs = new ArrayList<String>();

    //database
    private CountryDbHelper countryDb = null;
    private ProviderDbHelper providerDb = null;
    private UserDbHelper userDb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The language toggle restarts this activity, so any text typed into the form is lost when
        // it is tapped.
        changeLanguage();

        countryDb = new CountryDbHelper(this);
        providerDb = new ProviderDbHelper(this);
        userDb = new UserDbHelper(this);

        defaultSpinnerProviderLabel = getString(R.string.preferred_providers);
        findViewsById();
        // Must run before getCountryCodes, because getCountryCodes calls setDataToView, which
        // builds the provider adapter from the lists filled here.
        getProviders();
        getCountryCodes();
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * Shows the language the user can switch to, not the current one, and wires the icon to flip
     * the stored preference between "en" and "es".
     */
    private void changeLanguage() {

        LinearLayout langIconLayout = this.findViewById(R.id.languageIconLayout);
        final ImageView langImage = this.findViewById(R.id.langImg);
        TextView langLabel = this.findViewById(R.id.langText);

        langIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final SharedPreferences settings = getSharedPreferences("AEROVISIONRENTACAR", MODE_PRIVATE);
                String language = settings.getString("LANGUAGE", "en");
                String transLang = "en";

                // Any stored value other than "en" switches back to "en", so an unexpected value
                // falls back to English.
                if (language.equals("en")) {
                    transLang = "es";
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("LANGUAGE", transLang);
                editor.commit();

                // Restarting with the same Intent makes the new LANGUAGE value take effect.
                // commit() above is synchronous, so the preference is stored before the restart.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        final SharedPreferences settings = getSharedPreferences("AEROVISIONRENTACAR", MODE_PRIVATE);
        String defaultLang = settings.getString("LANGUAGE", "en");

        // Label and flag point to the other language: with "en" stored, the icon shows "ES" and
        // the Spanish image.
        String defaultLangLabel = defaultLang.equals("en") ? "ES" : "EN";
        langLabel.setText(defaultLangLabel);

        float height  = getResources().getDimension(R.dimen.language_img_height);
        langImage.getLayoutParams().height = (int) height;

        int defaultLangImage = defaultLang.equals("en") ? R.drawable.es : R.drawable.eng;
        Glide
                .with(RegisterActivity.this)
                .load(defaultLangImage)
                .into(langImage);
    }

    private void findViewsById() {

        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        otherLayout = this.findViewById(R.id.otherLayout);

        txtFirstName = findViewById(R.id.txtFirstName);
        txtLastName = findViewById(R.id.txtLastName);
        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        txtPhone = findViewById(R.id.txtMobile);
        spinnerCountryCode = findViewById(R.id.spinnerCountryCode);
        spinnerLanguage = findViewById(R.id.spinnerLanguage);
        spinnerProvider = findViewById(R.id.spinnerProvider);
        btnSignUp = findViewById(R.id.btnSignUp);
    }

    private void getCountryCodes() {

        countries = countryDb.getCountries();
        setDataToView();
    }
    /**
     * Both lists get an entry at index 0: the placeholder label and an empty image path. This
     * keeps them the same length, so spinner position n maps to the same provider in each.
     */
    private void getProviders() {

        providers = providerDb.getProviders();
        providerImgs = providerDb.getProviderImages();

        providers.add(0, defaultSpinnerProviderLabel);
        providerImgs.add(0, "");
    }

    private void setDataToView() {

        // Hides the progress view and shows the form once the spinner data is loaded.
        CommonFunctions.showProgress(false, progressBarView, mainView);

        //register button
        btnSignUp.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A failed check shows a toast and focuses the field, and no dialog opens. A NO
                // only closes the dialog and leaves the form as it was.
                if (validateForm()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                    builder.setTitle("Phone number");
                    builder.setCancelable(false);

                    String message = "Is this your phone number?\n" +
                            txtPhone.getText().toString();

                    builder.setMessage(message);
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            validateEmail();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        });

        //country code spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countries);
        spinnerCountryCode.setAdapter(dataAdapter);
        // Preselects this entry by its exact text. If the country list has no entry spelled this
        // way, getPosition finds no match and this selection does not choose it.
        String defaultSelectedCountry = "United States (+1)";
        spinnerCountryCode.setSelection(dataAdapter.getPosition(defaultSelectedCountry));

        //language spinner
        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, languages);
        spinnerLanguage.setAdapter(dataAdapter);

        //provider spinner
        ProviderSpinnerAdapter providerAdapter = new ProviderSpinnerAdapter(
                this, R.layout.provider_dropdown, providers, providerImgs);
        // The provider spinner starts on the placeholder at index 0, so the user must pick a real
        // provider to pass validation.
        spinnerProvider.setAdapter(providerAdapter);
    }

    /**
     * Copies the current form values into the fields, which later steps read. It then checks them
     * in a fixed order, and only the first empty one is reported and focused. Example: with first
     * name filled and last name empty, the last-name error is shown even if email is also empty.
     */
    private boolean validateForm() {

        //grab user input
        firstName = txtFirstName.getText().toString();
        lastName = txtLastName.getText().toString();
        countryText = spinnerCountryCode.getSelectedItem().toString();
        phone = txtPhone.getText().toString();
        email = txtEmail.getText().toString();
        password = txtPassword.getText().toString();

        languageText = spinnerLanguage.getSelectedItem().toString();
        providerText = spinnerProvider.getSelectedItem().toString();

        boolean cancel = false;
        String errorMsg = "";
        View focusView = null;

        //required fields
        if (TextUtils.isEmpty(firstName)) {
            errorMsg = getString(R.string.error_fname_required);
            cancel = true;
            focusView = txtFirstName;
        } else if (TextUtils.isEmpty(lastName)) {
            errorMsg = getString(R.string.error_lname_required);
            cancel = true;
            focusView = txtLastName;
        } else if (TextUtils.isEmpty(countryText)) {
            errorMsg = getString(R.string.error_country_required);
            cancel = true;
            focusView = spinnerCountryCode;
        } else if (TextUtils.isEmpty(phone)) {
            errorMsg = getString(R.string.error_phone_required);
            cancel = true;
            focusView = txtPhone;
        } else if (TextUtils.isEmpty(email)) {
            errorMsg = getString(R.string.error_email_required);
            cancel = true;
            focusView = txtEmail;
        } else if (TextUtils.isEmpty(password)) {
            errorMsg = getString(R.string.error_password_required);
            cancel = true;
            focusView = txtPassword;
        } else if (TextUtils.isEmpty(providerText) || providerText.equals(defaultSpinnerProviderLabel)) {
            errorMsg = getString(R.string.error_provider_required);
            cancel = true;
            focusView = spinnerProvider;
        }

        // Any failing branch also sets focusView, so it is non-null here whenever cancel is true.
        if (cancel) {

            focusView.requestFocus();
            Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }

        return !cancel;
    }

    /**
     * Called from the dialog's YES button. It re-runs validateForm so the stored field values
     * reflect the form as it is now, and it resets phone to the raw text before
     * startRegisterTwoActivity prefixes it.
     */
    private void validateEmail() {

        if (validateForm()) {

            CommonFunctions.showProgress(true, progressBarView, mainView);

            //send request
            Hashtable<String, String> request = new Hashtable<String, String>();
            // Only the email is sent with the validate-email action. The remaining fields go to
            // the next screen without a server check.
            request.put("action", "validate-email");
            request.put("email", email);

            new ClientProxy(this, false, true, new ClientProxyListener() {
                @Override
                public void onResultAvailable(String result, Context context) throws JSONException {

                    try {

                        if (result != null) {

                            JSONObject jsonObj = new JSONObject(result);

                            // Any reply whose "result" object has a "success" key moves on.
                            // Otherwise the progress view is hidden and the server's error is
                            // shown through parseErrorRes.
                            if (jsonObj.getJSONObject("result").has("success")) {
                                startRegisterTwoActivity();
                            } else {

                                CommonFunctions.showProgress(false, progressBarView, mainView);
                                CommonFunctions.parseErrorRes(context, jsonObj);
                            }

                        } else {
                            // A null result means the request returned no body, so a generic
                            // service error is shown and the form is usable again.
                            CommonFunctions.showProgress(false, progressBarView, mainView);
                            Toast.makeText(RegisterActivity.this.getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply that does not parse, or lacks a "result" object, only logs the
                        // error and hides the progress. No message is shown to the user.
                        e.printStackTrace();
                        Log.e(AppConfig.logPrefix, e.toString());
                        CommonFunctions.showProgress(false, progressBarView, mainView);
                    }
                }
            }).execute(request);
        }

    }
    /**
     * Builds the full phone number and forwards all collected fields to RegisterTwoActivity. This
     * activity is not finished, so back navigation returns to the filled form.
     */
    private void startRegisterTwoActivity() {

        CommonFunctions.showProgress(false, progressBarView, mainView);

        // Takes the text between the parentheses of the selected country entry. Example: "United
        // States (+1)" gives "+1". Entries are expected to contain "(code)".
        String countryCode = countryText.substring((countryText.indexOf("(")) + 1, countryText.indexOf(")"));
        // Keeps the number as typed, so the next screen gets both forms. Example: "5551234" stays
        // in phoneWithoutCode and phone becomes "+15551234".
        phoneWithoutCode = phone;
        phone = countryCode + phone;

        //start RegisterTwoActivity
        Intent myIntent = new Intent(RegisterActivity.this, RegisterTwoActivity.class);
        myIntent.putExtra("firstName", firstName);
        myIntent.putExtra("lastName", lastName);
        myIntent.putExtra("email", email);
        myIntent.putExtra("password", password);
        myIntent.putExtra("phone", phone);
        myIntent.putExtra("countryText", countryText);
        myIntent.putExtra("languageText", languageText);
        myIntent.putExtra("providerText", providerText);
        myIntent.putExtra("phoneWithoutCode", phoneWithoutCode);
        startActivity(myIntent);
    }
    /**
     * Opens the login screen and finishes this one, so back navigation does not return here.
     */
    private void startLoginActivity() {

        Intent myIntent = new Intent(RegisterActivity.this, LoginActivity.class);
        RegisterActivity.this.startActivity(myIntent);
        RegisterActivity.this.finish();
    }

}
