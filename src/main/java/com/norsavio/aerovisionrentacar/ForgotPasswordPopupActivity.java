/*
 * Asks in a dialog-styled screen for an email and last name to request a password reset. On
 * submit, validateForm reads both fields into txtEmail and txtLastName, and only then does
 * forgotPassword send them with the provider code as a forgot-password action. Success shows an
 * alert that can't be dismissed except by OK, which closes the screen; error responses go to
 * CommonFunctions.parseErrorRes, and a null or unparsable response shows a toast. The close icon
 * finishes the screen without sending anything.
 */
package com.norsavio.aerovisionrentacar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordPopupActivity extends AppActivity {

    private View mainView;
    private View progressBarView;
    private EditText edtEmail;
    private ImageView btnCloseDialog;
    private EditText edtLastName;
    private Button btnSubmit;

    private String txtEmail;
    private String txtLastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request window feature
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Comes after supportRequestWindowFeature because window features have to be requested
        // before content is set.
        setContentView(R.layout.activity_forgot_password_popup);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims whatever lies behind this window to half brightness.
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        // Full screen width, with height fitted to the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
        );
        CommonFunctions.showProviderLogo(this);
        findViewsById();
        initializeListeners();
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);

        edtEmail = findViewById(R.id.edtEmail);
        edtLastName = findViewById(R.id.edtLastName);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnCloseDialog = findViewById(R.id.btnCloseDialog);
    }

    private void initializeListeners() {
        btnSubmit.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    forgotPassword();
                }
            }
        });

        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private boolean validateForm() {

        // forgotPassword sends these fields, so validateForm must run before it.
        txtEmail = edtEmail.getText().toString();
        txtLastName = edtLastName.getText().toString();

        boolean cancel = false;
        String message = "";
        View focusView = null;

        // Only the first missing field is reported, the email before the last name; the email
        // format is not checked.
        if (TextUtils.isEmpty(txtEmail)) {
            message = getString(R.string.error_email_required);
            focusView = edtEmail;
            cancel = true;
        } else if(TextUtils.isEmpty(txtLastName)) {
            message = getString(R.string.error_lname_required);
            focusView = edtLastName;
            cancel = true;
        }

        if (cancel) {
            // focusView is set whenever cancel is true, so focus moves to the field that failed.
            focusView.requestFocus();
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
        }
        return !cancel;
    }

    private void forgotPassword() {

        Hashtable<String, String> dataToSend = new Hashtable<String, String>();
        dataToSend.put("action", "forgot-password");
        dataToSend.put("providerCode", CommonFunctions.getProviderCode(this));
        dataToSend.put("email", txtEmail);
        dataToSend.put("lastName", txtLastName);
        ClientProxy clientProxy = new ClientProxy(this, true, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String jsonString, Context context) throws JSONException {
                try {
                    if (jsonString != null) {
                        JSONObject objResponse = new JSONObject(jsonString);
                        if (objResponse.getJSONObject("result").has("success")) {
                            showAlert(getString(R.string.forgot_password_email_sent));
                        } else {
                            CommonFunctions.parseErrorRes(context, objResponse);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                    Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        clientProxy.execute(dataToSend);
    }

    private void showAlert(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.mail_sent));
        adb.setMessage(message);
        adb.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        // Not cancelable, so the screen closes only through OK, which also finishes the activity.
        adb.setCancelable(false);
        adb.show();
    }
}
