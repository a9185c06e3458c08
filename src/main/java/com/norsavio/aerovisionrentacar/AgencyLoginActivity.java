/*
 * Shows the agency login form and passes valid credentials to LoginActivity.login. onCreate sets
 * up the toolbar and the language toggle, then loads provider names and images from
 * ProviderDbHelper. A placeholder entry goes at the front of both lists before they are bound to
 * the spinner. On a tap of the login button, email, password and provider are checked in that
 * order. The first failure is shown as a toast; otherwise the chosen provider name is mapped to
 * its code and login proceeds.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;
import com.norsavio.aerovisionrentacar.db.UserDbHelper;

import java.util.ArrayList;

/**
 * Login screen for agencies. A valid form logs in through LoginActivity's login action with the
 * chosen provider.
 */
public class AgencyLoginActivity extends AppActivity {
    private View mainView, progressBarView;
    private EditText edtEmail, edtPassword;
    private Spinner spinnerProvider;
    private Button btnLogin;
    private UserDbHelper userDb = null;
    private ProviderDbHelper providerDb = null;
    /**
     * The localized string replaces this default in onCreate. Both the spinner placeholder and the
     * check in attemptLogin compare against this one value.
     */
    private String defaultSpinnerProviderLabel = "Preferred Provider";
    /**
     * Parallel lists: the name at index i pairs with the image at index i. Index 0 holds the
     * placeholder label and an empty image.
     */
    private ArrayList<String> providers = new ArrayList<>(), providerImgs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }
        });
        changeLanguage();
        userDb = new UserDbHelper(this);
        providerDb = new ProviderDbHelper(this);
        // Must run before getProviders so the inserted placeholder and the later validation use
        // the same localized label.
        defaultSpinnerProviderLabel = getString(R.string.preferred_providers);
        findViewsById();
        // Must precede setDataToView, which hands these lists to the spinner adapter.
        getProviders();
        setDataToView();
    }

    @Override public boolean onSupportNavigateUp() { onBackPressed(); return true; }

    // Method to change language
    private void changeLanguage(){
        LinearLayout languageIconLayout = findViewById(R.id.languageIconLayout);
        ImageView langImg = findViewById(R.id.langImg);
        TextView langText = findViewById(R.id.langText);
        languageIconLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sharedPref = getSharedPreferences("AEROVISIONRENTACAR", MODE_PRIVATE);
                // Toggles the stored language: "en" becomes "es" and any other value becomes "en".
                // For example, a stored "es" gives "en".
                String language = (sharedPref.getString("LANGUAGE", "en").equals("en")) ? "es" : "en";
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("LANGUAGE", language);
                // commit writes synchronously, so the relaunched activity already reads the new
                // language.
                editor.commit();

                // Relaunching with the same intent reruns onCreate through AppActivity, which
                // applies the stored language to the new screen.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
        SharedPreferences sharedPref = getSharedPreferences("AEROVISIONRENTACAR", MODE_PRIVATE);
        // The label names the language a tap will switch to, so it reads "ES" while English is
        // active.
        langText.setText((sharedPref.getString("LANGUAGE", "en").equals("en")) ? "ES" : "EN");

        // Provide dynamic image height
        langImg.getLayoutParams().height = (int)getResources().getDimension(R.dimen.language_img_height);
        // The flag also shows the target language: the Spanish image while English is active.
        Glide.with(this).load((sharedPref.getString("LANGUAGE", "en").equals("en")) ? R.drawable.es : R.drawable.eng).into(langImg);
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        spinnerProvider = findViewById(R.id.spinnerProvider);
        btnLogin = findViewById(R.id.btnLogin);
    }

    // Method to get Preferred providers
    private void getProviders() {
        providers = providerDb.getProviders();
        // Inserting at index 0 in both lists keeps names and images aligned for the adapter.
        providers.add(0, defaultSpinnerProviderLabel);
        providerImgs = providerDb.getProviderImages();
        providerImgs.add(0, "");
    }

    private void setDataToView() {
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { attemptLogin(); }
        });
        ProviderSpinnerAdapter providerAdapter = new ProviderSpinnerAdapter(AgencyLoginActivity.this, R.layout.provider_dropdown, providers, providerImgs);
        spinnerProvider.setAdapter(providerAdapter);
    }

    // Method to validate login credentials
    private void attemptLogin() {
        String email = edtEmail.getText().toString();
        String password = edtPassword.getText().toString();
        // A spinner selects position 0 by default, so an untouched spinner yields the placeholder
        // label.
        String provider = spinnerProvider.getSelectedItem().toString();
        boolean cancel = false; String errorMsg = ""; View focusView = null;

        // Validate all required parameters
        if (TextUtils.isEmpty(email)) {
            errorMsg = getString(R.string.error_email_required); focusView = edtEmail; cancel = true;
        }
        else if (TextUtils.isEmpty(password)) {
            errorMsg = getString(R.string.error_password_required); focusView = edtPassword; cancel = true;
        }
        else if (TextUtils.isEmpty(provider) || provider.equals(defaultSpinnerProviderLabel)) {
            errorMsg = getString(R.string.error_provider_required); focusView = spinnerProvider; cancel = true;
        }

        // If error exists, focus on view and show message as a toast
        if (cancel) {
            if (focusView != null) { focusView.requestFocus(); }
            Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            // The spinner holds display names, so the name is converted back to a provider code
            // before login.
            LoginActivity.login(this, email, password, providerDb.getProviderCode(provider));
        }
    }
}
