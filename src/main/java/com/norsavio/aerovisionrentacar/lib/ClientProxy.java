/*
 * Runs one web-service call as an AsyncTask. onPreExecute shows the optional dialog on the main
 * thread, doInBackground calls request off it, and onPostExecute dismisses the dialog and passes
 * the body to the listener. request, open and read are separate so a subclass can replace only the
 * request; MapProxy overrides request to do a plain GET through the same open and read. A thrown
 * exception or a non-200 status reaches the listener as a null result rather than as an exception.
 */
package com.norsavio.aerovisionrentacar.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * Posts the request's fields as a form to the web service in the background and hands the answer,
 * or null on any failure, to the listener on the main thread. With showDialog a progress dialog
 * (cancelable when dialogCancelable) covers the screen while the request runs.
 */
public class ClientProxy extends AsyncTask<Hashtable, Void, String> {
    /**
     * Protected so subclasses can reach it; it is also the context handed to the listener.
     */
    protected final Activity activity;
    private final boolean showDialog;
    private final boolean dialogCancelable;
    private final ClientProxyListener listener;
    /**
     * Stays null unless showDialog is set, which is why onPostExecute checks it before dismissing.
     */
    private ProgressDialog progressDialog;

    public ClientProxy(Activity activity, boolean showDialog, boolean dialogCancelable, ClientProxyListener listener) {
        this.activity = activity;
        this.showDialog = showDialog;
        this.dialogCancelable = dialogCancelable;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        CommonFunctions.checkInternetConnectionAvail(activity);

        if (showDialog) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(dialogCancelable);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Hashtable... params) {
        try {
            // Only the first Hashtable passed to execute is used.
            return request(params[0]);
        } catch (Exception e) {
            // Any exception, a timeout or a bad URL included, is logged and becomes a null result
            // that the listener must treat as a failure.
            Log.e(AppConfig.logPrefix, e.toString());
            return null;
        }
    }

    protected String request(Hashtable params) throws Exception {
        HttpURLConnection connection = open(AppConfig.apiUrl);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            // The params go through a JSONObject to form-encoded text, sent as UTF-8 to match the
            // charset in the header above.
            out.write(CommonFunctions.convertJSONToPostData(new JSONObject(params)).getBytes("UTF-8"));
        }
        return read(connection);
    }

    protected static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 30000 ms, so a silent server ends the call after about 30 s to connect,
        // or 30 s with no data during a read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        return connection;
    }

    protected static String read(HttpURLConnection connection) throws Exception {
        // Any status other than 200 gives null without reading the body.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Copies the body in 8192-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        } finally {
            connection.disconnect();
        }
        return body.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed before the listener runs so nothing the listener shows sits under the dialog;
        // the isShowing check covers a cancelable dialog the user already closed.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        try {
            listener.onResultAvailable(result, activity);
        } catch (JSONException e) {
            Log.e(AppConfig.logPrefix, e.toString());
        }
    }
}
