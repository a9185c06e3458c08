package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.db.CountryDbHelper;
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of sign-up: verifies the phone through PhoneAuthPopupActivity, then signs up with the
 * fields RegisterActivity hands over (register action), stores the user and opens the search form.
 */
public class RegisterTwoActivity extends AppActivity {

    private static final int PHONE_AUTH_REQUEST = 1;

    private View mainView, progressBarView;
    private TextView txtSummary;
    private Button btnVerifyPhone;

    private String firstName, lastName, email, password, phone, countryText, languageText, providerText,
            phoneWithoutCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_two);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        firstName = intent.getStringExtra("firstName");
        lastName = intent.getStringExtra("lastName");
        email = intent.getStringExtra("email");
        password = intent.getStringExtra("password");
        phone = intent.getStringExtra("phone");
        countryText = intent.getStringExtra("countryText");
        languageText = intent.getStringExtra("languageText");
        providerText = intent.getStringExtra("providerText");
        phoneWithoutCode = intent.getStringExtra("phoneWithoutCode");

        findViewsById();
        initializeListeners();
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        txtSummary = findViewById(R.id.txtSummary);
        btnVerifyPhone = findViewById(R.id.btnVerifyPhone);
    }

    private void initializeListeners() {
        txtSummary.setText(firstName + " " + lastName + "\n" + email + "\n" + phone);

        btnVerifyPhone.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnVerifyPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(RegisterTwoActivity.this, PhoneAuthPopupActivity.class), PHONE_AUTH_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The popup answers RESULT_OK only after the code was signed in.
        if (requestCode == PHONE_AUTH_REQUEST && resultCode == RESULT_OK) {
            register();
        }
    }

    private void register() {
        // countryText is a label such as "United States (+1)": the name, then the phone code in brackets.
        String phoneCode = countryText.substring(countryText.indexOf("(") + 1, countryText.indexOf(")"));
        String countryName = countryText.substring(0, countryText.indexOf(" ("));

        Hashtable<String, String> request = new Hashtable<String, String>();
        request.put("action", "register");
        request.put("providerCode", new ProviderDbHelper(this).getProviderCode(providerText));
        request.put("username", email);
        request.put("password", password);
        request.put("firstName", firstName);
        request.put("lastName", lastName);
        request.put("email", email);
        request.put("phone", phoneWithoutCode);
        request.put("phoneCode", phoneCode);
        request.put("countryCode", new CountryDbHelper(this).getCountryCode(countryName));
        request.put("language", languageText);

        CommonFunctions.showProgress(true, progressBarView, mainView);

        new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.getJSONObject("result").has("success")) {
                            JSONObject body = jsonObj.getJSONObject("result").getJSONObject("success")
                                    .getJSONObject("body").getJSONObject("register");
                            LoginActivity.saveUser(RegisterTwoActivity.this, body);
                            Toast.makeText(getBaseContext(), body.getString("message"), Toast.LENGTH_SHORT).show();
                            LoginActivity.startSearchFormActivity(RegisterTwoActivity.this);
                        } else {
                            CommonFunctions.showProgress(false, progressBarView, mainView);
                            CommonFunctions.parseErrorRes(context, jsonObj);
                        }
                    } else {
                        CommonFunctions.showProgress(false, progressBarView, mainView);
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                }
            }
        }).execute(request);
    }
}
