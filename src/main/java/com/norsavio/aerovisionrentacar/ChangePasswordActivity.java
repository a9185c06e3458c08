/*
 * Lets a logged-in user set a new password. The update button first runs validateForm, which
 * stores the field values and stops at the first empty or mismatched field. changePassword then
 * sends a "change-password" request through ClientProxy with the stored provider code, user id and
 * new password. A success response shows an alert, an error response goes to
 * CommonFunctions.parseErrorRes, and a null response shows a generic toast.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.db.UserDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppActivity {
    private View mainView, progressBarView;
    private EditText edtNewPassword, edtConfirmPassword;
    private Button btnUpdate;
    /**
     * Set by validateForm and read by changePassword, so validation must run before each request.
     */
    private String txtNewPassword, txtConfirmPassword;
    private UserDbHelper userDb = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onBackPressed(); }
        });
        CommonFunctions.showProviderLogo(this);
        findViewsById();
        initializeListeners();
    }

    @Override public boolean onSupportNavigateUp() { onBackPressed(); return true; }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        edtNewPassword = findViewById(R.id.edtNewPassword);
        edtConfirmPassword = findViewById(R.id.edtConfirmPassword);
        btnUpdate = findViewById(R.id.btnUpdate);
    }

    private void initializeListeners() {
        // Tints the button with the provider's primary colour to match the status bar set in
        // AppActivity.
        btnUpdate.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (validateForm()) { changePassword(); }
            }
        });
    }

    // Method to validate password form
    private boolean validateForm() {
        txtNewPassword = edtNewPassword.getText().toString();
        txtConfirmPassword = edtConfirmPassword.getText().toString();
        String errorMsg = ""; View focusView = null; boolean cancel = false;

        // Check for all required fields
        if (TextUtils.isEmpty(txtNewPassword)) {
            errorMsg = getString(R.string.error_new_password_required); focusView = edtNewPassword; cancel = true;
        }
        else if (TextUtils.isEmpty(txtConfirmPassword)) {
            errorMsg = getString(R.string.error_confirm_password_required); focusView = edtConfirmPassword; cancel = true;
        }
        else if (!txtConfirmPassword.equals(txtNewPassword)) {
            errorMsg = getString(R.string.error_password_not_match_required); focusView = edtConfirmPassword; cancel = true;
        }

        // If error exists, show user with error message (toast message) and focus on respected view/field
        if (cancel) { focusView.requestFocus(); Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show(); }
        // In the check above it, focusView is non-null whenever cancel is true, because every
        // failing branch sets both.
        return !cancel;
    }

    // Method to make API call and update password
    private void changePassword() {
        // Request parameters for ClientProxy, where "action" selects the server operation.
        Hashtable wsData = new Hashtable();
        wsData.put("action", "change-password");
        wsData.put("providerCode", CommonFunctions.getProviderCode(this));
        wsData.put("userId", CommonFunctions.getUserId(this));
        wsData.put("password", txtNewPassword);

        Boolean isDialog = true;
        new ClientProxy(ChangePasswordActivity.this, isDialog, isDialog, new ClientProxyListener() {
            // Receives the raw response text, and null is treated as a failed call.
            @Override public void onResultAvailable(String output, Context context) throws JSONException {
                try {
                    if (output != null) {
                        JSONObject json = new JSONObject(output);
                        // Success is detected only by a "success" key under "result"; any other
                        // shape counts as an error response.
                        if (json.getJSONObject("result").has("success")) {
                            // Walks the full path to "changePassword". A missing level throws
                            // JSONException, which is caught below, so the alert appears only when
                            // the whole path exists.
                            json.getJSONObject("result").getJSONObject("success")
                                    .getJSONObject("body").getJSONObject("changePassword");

                            // Display password change success message on user screen
                            CommonFunctions.showCustomAlert(ChangePasswordActivity.this, getString(R.string.change_password_title), getString(R.string.ok), "", getString(R.string.password_change_msg));
                        }
                        else { CommonFunctions.parseErrorRes(context, json); }
                    }
                    else { Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show(); }
                }
                catch (JSONException e) { e.printStackTrace(); Log.e(AppConfig.logPrefix, e.toString()); }
            }
        }).execute(wsData);
    }
}
