/*
 * Shows a dimmed, dialog-style screen for quick account creation with username, password, first
 * and last name. While it is open it asks Firebase Messaging for the device token in the
 * background, and that token is sent with the register request. On a success reply it replaces the
 * stored user record with the returned profile and login token, marks the session as logged in,
 * and returns RESULT_OK to the caller. Failure replies, empty replies and parse errors show a
 * message and close the screen without returning a result.
 */
package com.norsavio.aerovisionrentacar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.db.UserDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPopupActivity extends AppActivity {

    private View mainView, progressBarView;

    private EditText edtUsername;
    private EditText edtPassword;
    private EditText edtFirstName;
    private EditText edtLastName;
    private Button btnRegister;
    private ImageView btnCloseDialog;

    //database
    private UserDbHelper userDb = null;

    //fcm token
    private String fcmToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or the window cannot
        // apply it.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_popup);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Darkens whatever is behind this window to half strength, so the screen looks like a
        // popup over the caller.
        layoutParams.dimAmount = 0.50f;
        getWindow().setAttributes(layoutParams);

        // Full width with height fitted to the content keeps the popup from filling the whole
        // screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        CommonFunctions.showProviderLogo(RegisterPopupActivity.this);

        userDb = new UserDbHelper(this);

        // The views must be looked up before initializeListeners, which attaches handlers to the
        // button fields set here.
        findViewsById();
        initializeListeners();

        // get fcm token
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // If the token request fails or has not finished, fcmToken stays "" and
                        // the register request sends an empty fcmToken.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new FCM registration token
                        fcmToken = task.getResult();
                    }
                });
    }

    private void findViewsById() {

        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);

        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        edtFirstName = findViewById(R.id.edtFirstName);
        edtLastName = findViewById(R.id.edtLastName);

        btnRegister = findViewById(R.id.btnRegister);
        btnCloseDialog = findViewById(R.id.btnCloseDialog);
    }

    private void initializeListeners() {

        btnRegister.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        // Closing sets no result, so the caller sees the default cancelled result.
        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void register() {

        String username = edtUsername.getText().toString();
        String password = edtPassword.getText().toString();
        String firstName = edtFirstName.getText().toString();
        String lastName = edtLastName.getText().toString();

        // Fields are checked in order: username, password, first name, last name. Only the first
        // empty one is reported and focused.
        boolean cancel = false;
        String errorMsg = "";
        View focusView = null;

        //required fields
        if (TextUtils.isEmpty(username)) {

            errorMsg = getString(R.string.error_username_required);
            cancel = true;
            focusView = edtUsername;
        } else if (TextUtils.isEmpty(password)) {

            errorMsg = getString(R.string.error_password_required);
            cancel = true;
            focusView = edtPassword;
        } else if (TextUtils.isEmpty(firstName)) {

            errorMsg = getString(R.string.error_fname_required);
            cancel = true;
            focusView = edtFirstName;
        } else if (TextUtils.isEmpty(lastName)) {
            errorMsg = getString(R.string.error_lname_required);
            cancel = true;
            focusView = edtLastName;
        }

        //register api call after validation
        if (!cancel) {

            //send register request
            Hashtable<String, String> request = new Hashtable<String, String>();
            // The provider code comes from CommonFunctions, not from the user, so the account is
            // created under that provider.
            request.put("action", "register");
            request.put("providerCode", CommonFunctions.getProviderCode(this));
            request.put("username", username);
            request.put("password", password);
            request.put("firstName", firstName);
            request.put("lastName", lastName);
            request.put("fcmToken", fcmToken);

            // The request runs through ClientProxy, and the reply comes back through
            // onResultAvailable below.
            new ClientProxy(this, true, true, new ClientProxyListener() {

                @Override
                public void onResultAvailable(String result, Context context) throws JSONException {

                    try {

                        if (result != null) {

                            JSONObject jsonObj = new JSONObject(result);
                            JSONObject body;

                            // The success payload is nested as result.success.body.register; a
                            // missing key throws JSONException, which is handled like a failed
                            // request.
                            if (jsonObj.getJSONObject("result").has("success")) {

                                //get user data
                                body = jsonObj.getJSONObject("result").getJSONObject("success")
                                        .getJSONObject("body").getJSONObject("register");
                                // getString throws JSONException for any missing profile key. That
                                // goes to the catch block, which treats the whole reply as a
                                // failure and saves nothing.
                                JSONObject meData = body.getJSONObject("me");
                                String loginToken = body.getString("loginToken");
                                String successMsg = body.getString("message");

                                Hashtable<String, String> user = new Hashtable<>();
                                user.put("userId", meData.getString("userId"));
                                user.put("userGroup", meData.getString("userGroup"));
                                user.put("userGroupId", meData.getString("userGroupId"));
                                user.put("providerCode", meData.getString("providerCode"));
                                user.put("username", meData.getString("username"));
                                user.put("firstName", meData.getString("firstName"));
                                user.put("lastName", meData.getString("lastName"));
                                user.put("email", meData.getString("email"));
                                user.put("phone", meData.getString("phone"));
                                user.put("phoneCode", meData.getString("phoneCode"));
                                user.put("countryCode", meData.getString("countryCode"));
                                user.put("language", meData.getString("language"));
                                user.put("loginToken", loginToken);

                                //save user data to db
                                userDb.deleteAll();
                                // deleteAll runs before insert, so after a successful registration
                                // the table holds only this one user record.
                                userDb.insert(user);

                                // Sets the isLogged flag the class inherits, so the session counts
                                // as logged in from here on.
                                isLogged = true;

                                Toast.makeText(RegisterPopupActivity.this.getBaseContext(),
                                        successMsg, Toast.LENGTH_SHORT).show();
                                backToBook();

                            } else {

                                // Shows the server's error and then closes the popup, so the user
                                // must reopen it to retry.
                                CommonFunctions.parseErrorRes(context, jsonObj);
                                finish();
                            }
                        } else {

                            // An empty reply gets the generic service error, and the popup closes.
                            Toast.makeText(RegisterPopupActivity.this.getBaseContext(),
                                    CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(AppConfig.logPrefix, e.toString());
                        Toast.makeText(RegisterPopupActivity.this.getBaseContext(),
                                CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

            }).execute(request);
        } else {

            // On a validation failure the popup stays open with the offending field focused, so
            // the user can correct it.
            if(focusView!=null)
                focusView.requestFocus();

            Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns RESULT_OK to the activity that opened this popup and closes it.
     */
    public void backToBook() {

        Bundle bundle = new Bundle();
        Intent returnIntent = new Intent();
        // The bundle is empty, so the result carries only the OK code and no data.
        returnIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
}
