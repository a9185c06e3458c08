package com.norsavio.aerovisionrentacar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.db.UserDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with username or email and password, in the chosen provider's colours. It is also the way
 * into sign up, forgot password, agency login and the provider choice. CommonFunctions.checkIsLogged
 * compares this class name as a string.
 */
public class LoginActivity extends AppActivity {

    private EditText edtUsername;
    private EditText edtPassword;
    private Button btnLogin, btnSignUp, btnForgotPassword, btnAgencyLogin, btnChangeProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider theme only reaches the views inflated after it.
        CommonFunctions.changeTheme(this);
        setContentView(R.layout.activity_login);

        CommonFunctions.changeLanguage(this);
        CommonFunctions.showProviderLogo(this);

        findViewsById();
        initializeListeners();
    }

    private void findViewsById() {
        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnSignUp = findViewById(R.id.btnSignUp);
        btnForgotPassword = findViewById(R.id.btnForgotPassword);
        btnAgencyLogin = findViewById(R.id.btnAgencyLogin);
        btnChangeProvider = findViewById(R.id.btnChangeProvider);
    }

    private void initializeListeners() {
        btnLogin.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordPopupActivity.class));
            }
        });
        btnAgencyLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, AgencyLoginActivity.class));
            }
        });
        btnChangeProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ProviderActivity.class));
            }
        });
    }

    private void attemptLogin() {
        String username = edtUsername.getText().toString();
        String password = edtPassword.getText().toString();
        String errorMsg = "";
        View focusView = null;

        if (TextUtils.isEmpty(username)) {
            errorMsg = getString(R.string.error_username_required);
            focusView = edtUsername;
        } else if (TextUtils.isEmpty(password)) {
            errorMsg = getString(R.string.error_password_required);
            focusView = edtPassword;
        }

        if (focusView != null) {
            focusView.requestFocus();
            Toast.makeText(getBaseContext(), errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            login(this, username, password, CommonFunctions.getProviderCode(this));
        }
    }

    /**
     * Sends the login action (AgencyLoginActivity logs in through it too), stores the answered user
     * and opens the search form in a new task.
     */
    public static void login(final Activity act, String username, String password, String providerCode) {
        Hashtable<String, String> request = new Hashtable<String, String>();
        request.put("action", "login");
        request.put("providerCode", providerCode);
        request.put("username", username);
        request.put("password", password);

        new ClientProxy(act, true, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.getJSONObject("result").has("success")) {
                            JSONObject body = jsonObj.getJSONObject("result").getJSONObject("success")
                                    .getJSONObject("body").getJSONObject("login");
                            saveUser(act, body);
                            Toast.makeText(act.getBaseContext(), body.getString("message"), Toast.LENGTH_SHORT).show();
                            startSearchFormActivity(act);
                        } else {
                            CommonFunctions.parseErrorRes(context, jsonObj);
                        }
                    } else {
                        Toast.makeText(act.getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                }
            }
        }).execute(request);
    }

    /**
     * Stores body.me and body.loginToken (a login or register answer) as the only local user, as
     * RegisterPopupActivity does.
     */
    public static void saveUser(Activity act, JSONObject body) throws JSONException {
        JSONObject meData = body.getJSONObject("me");
        Hashtable<String, String> user = new Hashtable<>();
        for (String key : new String[]{"userId", "userGroup", "userGroupId", "providerCode", "username", "firstName",
                "lastName", "email", "phone", "phoneCode", "countryCode", "language"}) {
            user.put(key, meData.getString(key));
        }
        user.put("loginToken", body.getString("loginToken"));

        UserDbHelper userDb = new UserDbHelper(act);
        userDb.deleteAll();
        userDb.insert(user);
    }

    /**
     * Clears the task, so Back from the search form does not return to the login or sign-up screens.
     */
    public static void startSearchFormActivity(Activity act) {
        Intent intent = new Intent(act, SearchFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }
}
