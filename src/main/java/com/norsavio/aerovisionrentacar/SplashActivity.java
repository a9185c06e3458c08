/*
 * Runs the launch screen's startup chain: it requests the push messaging token, then calls
 * validateAppSettings, which may show an update dialog, then syncData, which refreshes the local
 * country and provider tables, then checkAndRedirect, which picks the next screen. Each step is
 * started only from the callback of the step before it, so the order is fixed. A failed token
 * fetch, a null or unreadable response, or a response without success still moves on to the next
 * step, so startup goes on. The only ways off the chain are the update dialog's OK button and a
 * forced update.
 */
package com.norsavio.aerovisionrentacar;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.db.CountryDbHelper;
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppActivity {

    private final int SPLASH_DISPLAY_LENGTH = 1000;
    /**
     * Both helpers are opened here so the syncData callback can replace their rows later.
     */
    private CountryDbHelper countryDb = null;
    private ProviderDbHelper providerDb = null;
    /**
     * Stays empty unless the token task succeeds, and is sent as is in the sync-data request.
     */
    private String fcmToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_splash);

        FirebaseApp.initializeApp(this);

        countryDb = new CountryDbHelper(SplashActivity.this);
        providerDb = new ProviderDbHelper(SplashActivity.this);

        CommonFunctions.showAppVersion(this);

        // wait timer
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, SPLASH_DISPLAY_LENGTH);

        // firebase code
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    // Runs on both outcomes of the token task, so validateAppSettings starts even
                    // when no token could be fetched.
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            // Get new FCM registration token
                            fcmToken = task.getResult();
                        }

                        // The token is already stored in fcmToken at this point, which syncData
                        // needs because it reads the field when it builds its request.
                        validateAppSettings();
                    }
                });
    }


    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Runs only after syncData gets a callback, whatever its response.
     */
    private void checkAndRedirect(){



        // set provider code, default AVS
        setProvider();

        // Both branches call finish() after starting the next screen, so pressing back there does
        // not come back to this screen.
        if(CommonFunctions.isLogged(this)){
            startSearchFormActivity();
        }
        else {
            startLoginActivity();
        }
    }

    /**
     * Login is shown when CommonFunctions.isLogged reports no session; this screen is closed so it
     * leaves the back stack.
     */
    private void startLoginActivity(){
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void startSearchFormActivity(){

        Intent intent = new Intent(SplashActivity.this, SearchFormActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reached from validateAppSettings when no update is offered or the check fails, or from the
     * update dialog's CANCEL button. It sends the login token, device id, push token and the
     * device's manufacturer and model with the sync-data action.
     */
    private void syncData(){

        Hashtable<String, String> request = new Hashtable<>();
        request.put("action", "sync-data");
        request.put("loginToken", CommonFunctions.getLoginToken(this));
        request.put("devId", CommonFunctions.getDeviceId(SplashActivity.this));
        request.put("fcmToken", fcmToken);
        request.put("manufacturer", Build.MANUFACTURER);
        request.put("model", Build.MODEL);

        new ClientProxy(SplashActivity.this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String output, Context ctx) throws JSONException {

                try {

                    // A null output skips the table refresh but still reaches checkAndRedirect
                    // below.
                    if (output != null) {

                            // wrap plain String with JSONObject
                        JSONObject jsonObject = new JSONObject(output);

                        // The tables are replaced only on a success response. Any other result
                        // keeps the old rows, and routing still happens.
                        if(jsonObject.getJSONObject("result").has("success")){

                            // Both lists are read whole before the tables are emptied, so a missing
                            // key or bad record keeps the old rows.
                            ArrayList<Hashtable<String, String>> countryRows = new ArrayList<>();
                            ArrayList<Hashtable<String, String>> providerRows = new ArrayList<>();

                            // A missing countries or providers key throws JSONException here,
                            // before any table is touched, and the catch below still routes the
                            // user.
                            JSONArray countries = jsonObject.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("syncData").getJSONArray("countries");
                            JSONArray providers = jsonObject.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("syncData").getJSONArray("providers");

                            // Each country record must have id, code, name and phoneCode; if one
                            // lacks a key, the whole sync is dropped.
                            for (int i = 0; i < countries.length(); i++) {

                                Hashtable<String, String> countryRow = new Hashtable<String, String>();

                                countryRow.put("id", countries.getJSONObject(i).getString("id"));
                                countryRow.put("code", countries.getJSONObject(i).getString("code"));
                                countryRow.put("name", countries.getJSONObject(i).getString("name"));
                                countryRow.put("phoneCode", countries.getJSONObject(i).getString("phoneCode"));


                                countryRows.add(countryRow);
                            }

                            for (int i = 0; i < providers.length(); i++) {

                                Hashtable<String, String> providerRow = new Hashtable<String, String>();

                                providerRow.put("id", providers.getJSONObject(i).getString("id"));
                                providerRow.put("code", providers.getJSONObject(i).getString("code"));
                                providerRow.put("name", providers.getJSONObject(i).getString("name"));
                                providerRow.put("logo", providers.getJSONObject(i).getString("logo"));

                                providerRows.add(providerRow);
                            }

                            // Rows are deleted and inserted only after both lists parsed fully, so
                            // the tables never hold a half-written list from this response.
                            countryDb.deleteAll();
                            providerDb.deleteAll();
                            for (Hashtable<String, String> row : countryRows) countryDb.insert(row);
                            for (Hashtable<String, String> row : providerRows) providerDb.insert(row);
                        }
                    }

                    checkAndRedirect();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                    // A parse error still routes the user, so a malformed response cannot leave
                    // the app on this screen.
                    checkAndRedirect();
                }
            }
        }).execute(request);
    }

    /**
     * Writes the provider code AVS on every launch, overwriting any stored value. commit() writes
     * at once, so the value is saved before the next activity starts.
     */
    private void setProvider() {
        SharedPreferences.Editor editor = getSharedPreferences("AEROVISIONRENTACAR", MODE_PRIVATE).edit();
        editor.putString("PROVIDERCODE", "AVS");
        editor.commit();
    }

    /**
     * Gate before syncData. When an update is offered, syncData is deferred to the dialog's CANCEL
     * button. A failed, null or unreadable response falls through to syncData.
     */
    private void validateAppSettings(){

        Hashtable<String, String> request = new Hashtable<>();
        request.put("action", "validate-app-settings");
        request.put("loginToken", CommonFunctions.getLoginToken(this));

        new ClientProxy(SplashActivity.this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String output, Context ctx) throws JSONException {

                try {

                    if (output != null) {

                        // wrap plain String with JSONObject
                        JSONObject jsonObject = new JSONObject(output);

                        // A response without success skips the update check and goes straight to
                        // syncData.
                        if(jsonObject.getJSONObject("result").has("success")){

                            JSONObject validateAppSettings = jsonObject.getJSONObject("result").getJSONObject("success").getJSONObject("body").getJSONObject("validateAppSettings");

                            // The match is exact and case-sensitive: "yes" shows the dialog, while
                            // "Yes", "no" or any other text goes to syncData.
                            if(validateAppSettings.getString("updateAvailable").equals("yes")){

                                String msg = validateAppSettings.getString("updateAvailableMessage");
                                String title = validateAppSettings.getString("updateAvailableTitle");
                                String forceToUpdate = validateAppSettings.getString("forceToUpdate");

                                // syncData is not called on this path; it runs only if the user
                                // presses CANCEL, and CANCEL exists only for an optional update.
                                showUpdateAvailAlertDialog(title, msg, forceToUpdate);
                            }
                            else {
                                syncData();
                            }

                        }
                        else {
                            syncData();
                        }
                    }
                    else {
                        syncData();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(AppConfig.logPrefix, e.toString());
                    syncData();
                }
            }
        }).execute(request);
    }

    /**
     * Builds the update prompt. OK closes this screen and opens the app's store page. CANCEL is
     * added only when forceToUpdate is exactly "no".
     */
    private void showUpdateAvailAlertDialog(String title, String msg, String forceToUpdate){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // finish() only marks the activity to close, so the store intent below is still
                // started.
                finish();

                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market: scheme needs an installed store app; if no activity handles it,
                    // the web page for the same package is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // declare other buttons and onclick listener
        // if update is not compulsory so need to display cancel button
        if(forceToUpdate.equals("no")){

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    syncData();
                }
            });
        }


        // With cancel off, the back key and outside taps cannot dismiss the dialog, so a button
        // choice is the only way out.
        builder.setCancelable(false);
        builder.show();
    }
}
