package com.norsavio.aerovisionrentacar.functions;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.norsavio.aerovisionrentacar.BuildConfig;
import com.norsavio.aerovisionrentacar.InternetNotAvailActivity;
import com.norsavio.aerovisionrentacar.LoginActivity;
import com.norsavio.aerovisionrentacar.NavigationActivity;
import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.db.CountryDbHelper;
import com.norsavio.aerovisionrentacar.db.ProviderDbHelper;
import com.norsavio.aerovisionrentacar.db.UserDbHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonFunctions {

    /**
     * Check if the internet connection is available
     *
     * @param act Activity needed to get the connection manager
     * @return TRUE if it is connected, otherwise return FALSE
     */
    public static boolean isInternetConnectionAvail(Activity act) {
        ConnectivityManager conMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check network state
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check has to
        // come before isConnected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Function to check if an user is logged in
     *
     * @param act Activity
     * @return Return TRUE when an user is logged in, otherwise it returns FALSE
     */
    public static boolean isLogged(Activity act) {
        // A null or empty token both count as not logged in.
        return !TextUtils.isEmpty(getLoginToken(act));
    }

    /**
     * Function to get the login token of an user
     *
     * @param act Activity
     * @return Return the login token of the user if it exists, otherwise return empty
     */
    public static String getLoginToken(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getLoginToken();
    }

    /**
     * Function to get the ID of an user
     *
     * @param act Activity
     * @return Returns the user id
     */
    public static String getUserId(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getUserId();
    }

    /**
     * Function to get the user group
     *
     * @param act Activity
     * @return Returns the user group
     */
    public static String getUserGroup(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getUserGroup();
    }


    /**
     * Function to get the profile name of a user
     *
     * @param act Activity
     * @return Return the profile name of the user
     */
    public static String getUserProfileName(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getName();
    }

    /**
     * Function to get the first name of a user
     *
     * @param act Activity
     * @return Return the first name of the user
     */
    public static String getUserFirstName(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getFirstName();
    }

    /**
     * Function to get the last name of a user
     *
     * @param act Activity
     * @return Return the last name of the user
     */
    public static String getUserLastName(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getLastName();
    }

    /**
     * Function to get the provider name
     *
     * @param act Activity
     * @return Return provider namer
     */
    public static String getProviderName(Activity act) {
        String providerName = "";

        return providerName;
    }

    /**
     * Function to get the provider logo
     *
     * @param act Activity
     * @return Return the provider logo code
     */
    public static String getProviderLogoByCode(Activity act) {
        String providerCode = getProviderCode(act);
        ProviderDbHelper providerDbHelper = new ProviderDbHelper(act);
        return providerDbHelper.getProviderLogoByCode(providerCode);
    }

    /**
     * Function to get the user country
     *
     * @param act Activity
     * @return Return the user country
     */
    public static String getUserCountry(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        CountryDbHelper countryDbHelper = new CountryDbHelper(act);

        String userCountryCode = userDbHelper.getCountryCode();
        String userCountry = countryDbHelper.getCountry(userCountryCode);

        return userCountry;
    }

    /**
     * Function to get the user country code
     *
     * @param act Activity
     * @return Return the user country code
     */
    public static String getUserCountryCode(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getCountryCode();
    }

    /**
     * Function to get the user phone
     *
     * @param act Activity
     * @return Return the user phone
     */
    public static String getUserPhone(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getPhone();
    }

    /**
     * Function to get the user phone code
     *
     * @param act Activity
     * @return Return the user phone code
     */
    public static String getUserPhoneCode(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getPhoneCode();
    }

    /**
     * Function to get the user username
     *
     * @param act Activity
     * @return Return the user usename
     */
    public static String getUsername(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getUsername();
    }

    /**
     * Function to get the user email
     *
     * @param act Activity
     * @return Return the user email
     */
    public static String getUserEmail(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getEmail();
    }

    /**
     * Function to get the user group id
     * @param act Activity
     * @return Return the user group ID
     */
    public static String getUserGroupId(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getUserGroupId();
    }

    /**
     * Function to get the user language
     *
     * @param act Activity
     * @return Return the user language
     */
    public static String getUserLanguage(Activity act) {
        UserDbHelper userDbHelper = new UserDbHelper(act);
        return userDbHelper.getLanguage();
    }

    /**
     * Function to apply the stored language (English or Spanish, "en" when none is stored) to the app
     * @param act Activity
     */
    public static void setDefaultLanguage(Activity act) {
        Locale locale = new Locale(getTmpLanguage(act));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        // This sets the locale through the deprecated Configuration.locale field.
        config.locale = locale;
        act.getResources().updateConfiguration(config, act.getResources().getDisplayMetrics());
    }

    /**
     * Get the language from shared preference
     * @param act Activity
     * @return language without region
     */
    public static String getTmpLanguage(Activity act) {
        // This reads the same preference file and key that changeLanguage writes, with "en" as the
        // default.
        SharedPreferences sharedPreferences = act.getSharedPreferences("AEROVISIONRENTACAR", Context.MODE_PRIVATE);
        return sharedPreferences.getString("LANGUAGE", "en");
    }

    /**
     * Function to get the provider code
     *
     * @param act Activity
     * @return Return the provider code
     */
    public static String getProviderCode(Activity act) {
        String providerCode = "";
        // An empty code is returned when none is stored, which changeTheme and primaryColor treat
        // as no known provider.
        SharedPreferences sharedPreferences = act.getSharedPreferences("AEROVISIONRENTACAR", Context.MODE_PRIVATE);
        providerCode = sharedPreferences.getString("PROVIDERCODE", "");
        return providerCode;
    }

    /**
     * Function to check that all main requirements are done to fully use the application
     *
     * @param act Activity
     */
    public static void checkAllRequirements(Activity act) {
        // Check if the user is logged in
        checkIsLogged(act);
    }

    /**
     * Function to get the application version number
     *
     * @param ctx Activity context
     * @return Return the application version number
     */
    public static Integer getAppVersion(Context ctx) {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Function to get the application version name
     *
     * @param ctx Activity context
     * @return Return the application version name
     */
    public static String getAppVersionName(Context ctx) {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Function to get the application ID
     *
     * @param ctx Activity context
     * @return Return the application ID
     */
    public static String getAppId(Context ctx) {
        return "com.norsavio.aerovisionrentacar";
    }

    /**
     * Function to get the app's Web URL Link
     *
     * @param ctx Activity Context
     * @return Return the App's Web URL Link
     */
    public static String getWebUrl(Context ctx) {
        String webUrlLink = "";

        webUrlLink = AppConfig.apiUrl;

        return webUrlLink;
    }

    /**
     * Function to check if the internet connectivity is available or not
     *
     * @param act Activity
     */
    public static void checkInternetConnectionAvail(Activity act) {
        String actName = act.getClass().getSimpleName();

        // The class-name check stops the InternetNotAvailActivity from relaunching itself in a
        // loop.
        if ((!CommonFunctions.isInternetConnectionAvail(act)) && !actName.equals("InternetNotAvailActivity")) {
            CommonFunctions.startInternetNotAvailActivity(act);
        }
    }

    /**
     * Function to check if an user is logged in
     *
     * @param act Activity
     */
    public static void checkIsLogged(Activity act) {
        String actName = act.getClass().getSimpleName();

        // The class-name check stops the LoginActivity from redirecting to itself. Renaming that
        // class would break this comparison silently.
        if ((!CommonFunctions.isLogged(act)) && !actName.equals("LoginActivity")) {
            CommonFunctions.startLoginActivity(act);
        }
    }

    /**
     * Function to start Internet Not Available Activity
     *
     * @param act Activity
     */
    public static void startInternetNotAvailActivity(Activity act) {
        Intent intent = new Intent(act, InternetNotAvailActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to a screen that needs the connection.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }

    /**
     * Function to start an user login activity
     *
     * @param act Activity
     */
    public static void startLoginActivity(Activity act) {
        Intent intent = new Intent(act, LoginActivity.class);
        // The back stack is cleared so a user who is not logged in cannot press Back to reach
        // protected screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(intent);
        act.finish();
    }

    /**
     * Function to start navigation activity
     *
     * @param act Activity
     */
    public static void startNavigationActivity(Activity act) {
        Intent intent = new Intent(act, NavigationActivity.class);
        act.startActivity(intent);
    }

    /**
     * Function to get web service error message
     *
     * @return Return web service error message
     */
    public static String getWsErrorMsg() {
        return "Unable to connect web services";
    }

    /**
     * Shows the progress UI and hides the content.
     *
     * @param show TRUE: hide/show the content body of the activity, otherwise show/hide progress loading message
     */
    public static void showProgress(final boolean show, View progressLoadingLayout, View contentLayout) {
        progressLoadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (contentLayout != null) {
            contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Function to convert json object in post request format
     *
     * @param params Parameters in json object
     * @return post request format
     * @throws Exception If something was wrong while building the request string
     */
    public static String convertJSONToPostData(JSONObject params) throws Exception {
        StringBuilder postData = new StringBuilder();

        boolean first = true;
        // Key order follows the JSONObject's own iteration order, not the order the keys were put
        // in, so the server must not depend on parameter order.
        Iterator itr = params.keys();

        while (itr.hasNext()) {
            String key = (String) itr.next();
            Object value = params.get(key);

            // The "&" goes only between pairs, so one key gives "k=v" and an empty object gives an
            // empty string.
            if (first)
                first = false;
            else
                postData.append("&");

            postData.append(URLEncoder.encode(key, "UTF-8"));
            postData.append("=");
            // Both key and value are form-URL-encoded as UTF-8, so "a b&c" is sent as "a+b%26c". A
            // JSON null value becomes the text "null".
            postData.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return postData.toString();
    }

    /**
     * Function to convert ArrayList to String representation in JSON array
     *
     * @param arrayList ArrayList to be converted
     * @return String representation in JSON array
     */
    public static String arrayListToJsonString(ArrayList<Hashtable<String, String>> arrayList) {
        List<JSONObject> jsonObjList = new ArrayList<>();
        for (Hashtable<String, String> element : arrayList) {
            jsonObjList.add(new JSONObject(element));
        }

        JSONArray json = new JSONArray(jsonObjList);
        return json.toString();
    }

    /**
     * Function to set list in a ListView element within a ScrollView
     *
     * @param listView ListView object
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // This cast only works for an ArrayAdapter; any other adapter type throws
        // ClassCastException instead of reaching the null check.
        ArrayAdapter listAdapter = (ArrayAdapter) listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // A zero spec is MeasureSpec.UNSPECIFIED, so each row reports its natural height and
            // no parent width limit applies.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The dividers sit only between rows, so there are count - 1 of them, and none when the
        // adapter is empty.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Function to write to file
     *
     * @param context  Activity Context
     * @param filename File name
     * @param data     File content
     */
    public static void writeToFile(Context context, String filename, String data) {
        try {
            // MODE_PRIVATE truncates any existing file, so each write replaces the content instead
            // of appending to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e(AppConfig.logPrefix + "Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Function to empty the content of the file
     *
     * @param context  Activity Context
     * @param filename File name
     */
    public static void emptyToFile(Context context, String filename) {
        try {
            // Opening with MODE_PRIVATE already truncates the file, so writing "" leaves a
            // zero-length file that still exists; readFromFile then returns "".
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write("");
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e(AppConfig.logPrefix + "Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Function to read from file
     *
     * @param context  Activity Context
     * @param filename File name
     * @return File content
     */
    public static String readFromFile(Context context, String filename) {
        String ret = "";

        File file = new File(context.getFilesDir(), filename);
        boolean isFileExist = file.exists();

        // A missing file gives an empty string, the same result as an empty file, so callers
        // cannot tell the two apart.
        if (isFileExist) {
            try {
                InputStream inputStream = context.openFileInput(filename);

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    // readLine strips line breaks and the parts are joined with nothing between
                    // them, so multi-line content comes back as one line.
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }

                    inputStream.close();
                    ret = stringBuilder.toString();
                }
            } catch (FileNotFoundException e) {
                Log.e(AppConfig.logPrefix + "Exception", "File not found: " + e.toString());
            } catch (IOException e) {
                Log.e(AppConfig.logPrefix + "Exception", "Can not read file: " + e.toString());
            }
        }

        return ret;
    }

    /**
     * Function to delete the file with the given name
     *
     * @param context  Activity Context
     * @param filename File name to delete
     * @return Return TRUE when the file was deleted, otherwise return FALSE
     */
    public static boolean deleteFile(Context context, String filename) {
        boolean fileDeleted = false;

        File file = new File(context.getFilesDir(), filename);
        // This returns false both when the file does not exist and when deletion fails.
        fileDeleted = file.delete();
        return fileDeleted;
    }

    /**
     * Function to show card view progress overlay (progress with main content overlaid on top of it)
     *
     * @param view      View UI component
     * @param show      Display progress or content
     * @param alpha     Animation alpha value
     * @param shortTime Animation duration
     */
    public static void showProgressOverlay(final View view, final boolean show, final float alpha, final int shortTime) {
        // Visibility to apply once the alpha animation has ended
        final int toVisibility = show ? View.VISIBLE : View.GONE;

        if (show) {
            // Starting from alpha 0 makes the view fade in. When hiding, the current alpha is kept
            // and animated down to 0.
            view.setAlpha(0);
        }

        // Set visibility to VISIBLE before the animation start as VISIBLE while animating the alpha value
        view.setVisibility(View.VISIBLE);

        view.animate()
                .setDuration(shortTime)
                .alpha(show ? alpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is applied only after the fade-out ends; setting it earlier would
                        // cut off the animation.
                        view.setVisibility(toVisibility);
                    }
                });
    }

    /**
     * Function to perform vibrate function
     *
     * @param act Activity
     */
    public static void vibrateFunction(Activity act) {
        // vibrate needs the VIBRATE permission, and getSystemService may return null on devices
        // without a vibrator service.
        Vibrator vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 100 milliseconds
        vibrator.vibrate(100);
    }

    /**
     * Function to show location permission error message
     *
     * @param act Activity
     */
    public static void showLocationErrorMsg(Activity act) {
        Context context = act.getApplicationContext();
        CharSequence text = "Location permission denied!";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Function to show alert message when user declines to turn on location permission for the app
     *
     * @param act Activity
     */
    public static void showLocationPermissionsAlert(final Activity act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        builder.setTitle(R.string.location_permission_title)
                .setMessage(R.string.location_permission_desc);
        // Add the buttons
        builder.setPositiveButton(R.string.location_permission_btn_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        AppConfig.ACCESS_FINE_LOCATION_PERMISSION_CODE);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
                showLocationErrorMsg(act);
            }
        });

        // The dialog cannot be dismissed without a choice, so the user always ends on either a
        // permission request or the denial toast.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Function to get the device ID as unique identifier to detect the device where user logs in
     *
     * @param ctx Activity context
     * @return Return device ID
     */
    public static String getDeviceId(Context ctx) {
        String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public static double parseStringToDouble(String amountString) {
        double ret = 0.0;

        // Empty, "0" and "." give 0.0 without parsing, because Double.parseDouble rejects "" and
        // ".". Any other text that is not a number still throws NumberFormatException, and null
        // input throws NullPointerException.
        if (!amountString.isEmpty() && !amountString.equals("0") && !amountString.equals(".")) {
            ret = Double.parseDouble(amountString);
        }

        return ret;
    }

    /**
     * Function to parse amount double value into decimal format #.## string value
     * @param amountDouble Amount double value
     * @return Return amount in decimal format #.## string value
     */
    public static String parseDoubleToDecimalFormat(double amountDouble) {
        String parsedAmount = "";
        // The "0.00" pattern always keeps two decimals and a leading zero, so 5 becomes "5.00" and
        // 0.456 becomes "0.46" with DecimalFormat's default HALF_EVEN rounding. The decimal
        // separator follows the default locale, which becomes "es" once setDefaultLanguage has
        // run.
        DecimalFormat df = new DecimalFormat("0.00");

        parsedAmount = df.format(amountDouble);
        return parsedAmount;
    }

    /**
     * Function to get the current system date and time as yyyy-MM-dd HH:mm:ss
     * @return Returns the current system date and time
     */
    public static String getCurrentDateTime() {
        // The pattern uses 24-hour "HH" and the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * Function to show alert dialog with custom message
     * @param act Activity
     * @param alertMsg Custom alert message
     */
    public static void showAlertDialog(Activity act, String alertMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        builder.setTitle("Alert");
        builder.setMessage(alertMsg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Function to parse image base64 data to bitmap format
     * @param encodedStringImg Encoded image string
     * @return Return image bitmap
     */
    public static Bitmap decodeImageToBitmap(String encodedStringImg) {
        // Malformed input makes Base64.decode throw
        // IllegalArgumentException, and bytes that are not an image make decodeByteArray return
        // null.
        byte[] decodedBytes = Base64.decode(encodedStringImg, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    public static void logPrint(String logMsg) {
        Log.i(AppConfig.logPrefix, logMsg);
    }

    /**
     * Function to convert ArrayList to String
     * @param arrayList ArrayList of string
     * @return String representation of arrayList. Elements are separated by |||
     */
    public static String arrayListToString(ArrayList<String> arrayList) {
        String ret = "";

        if (!arrayList.isEmpty()) {
            boolean first = true;
            for (String arrayValue : arrayList) {
                if (!first) {
                    // "|||" is the separator that stringToArrayList must get back. Every element
                    // after the first is joined with it, empty ones too.
                    ret = ret + "|||" + arrayValue;
                } else {
                    ret = arrayValue;
                    first = false;
                }
            }
        }

        return ret;
    }

    public static String[] arrayListToStringArray(ArrayList<String> arrayList) {
        return arrayList.toArray(new String[arrayList.size()]);
    }

    /**
     * String.split takes a regular expression, so splitting on "|||" needs an escaped pattern such
     * as "\\|\\|\\|". Trailing empty parts are dropped, and empty input gives an empty list rather
     * than one empty element.
     */
    public static ArrayList<String> stringToArrayList(String arrayString, String splitter) {
        ArrayList<String> ret = new ArrayList<String>();

        if (!arrayString.isEmpty()) {
            String[] arrayParts = arrayString.split(splitter);

            for (int i = 0; i < arrayParts.length; i++) {
                ret.add(arrayParts[i]);
            }
        }

        return ret;
    }

    /**
     * Function to parse the error response message from the WS and show it as a toast
     * @param ctx Activity context
     * @param response Response message from the web service
     */
    public static void parseErrorRes(Context ctx, JSONObject response) {
        try {
            // Only a message at result.fail.body.error.message is shown. Any other shape throws
            // JSONException, which is logged, and no toast appears.
            String parsedErrorMsg = response.getJSONObject("result").getJSONObject("fail").getJSONObject("body").getJSONObject("error").getString("message");
            Toast.makeText(ctx, parsedErrorMsg, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to initialize the Circular progress drawable to be used on a ImageView progress loading view
     * @param act Activity
     * @return Circular Progress Drawable
     */
    public static CircularProgressDrawable initCircularProgressDrawable(Activity act) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(act);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(45f);
        circularProgressDrawable.start();

        return circularProgressDrawable;
    }

    // Function to show provider logo on image
    public static void showProviderLogo(Activity act) {
        ImageView providerLogoImageView = act.findViewById(R.id.imgProvider);
        CircularProgressDrawable circularProgressDrawable = CommonFunctions.initCircularProgressDrawable(act);

        String providerLogoImageUrl = CommonFunctions.getProviderLogoByCode(act);

        // A null or empty URL from getProviderLogoByCode makes Glide show its error or fallback
        // image instead of a logo.
        Glide.with(act).load(providerLogoImageUrl)
                .fitCenter()
                .placeholder(circularProgressDrawable)
                .into(providerLogoImageView);
    }

    // Function to show top provider logo on image
    public static void showTopProviderLogo(Activity act) {
        ImageView providerLogoImageView = act.findViewById(R.id.topImgProvider);
        CircularProgressDrawable circularProgressDrawable = CommonFunctions.initCircularProgressDrawable(act);

        String providerLogoImageUrl = CommonFunctions.getProviderLogoByCode(act);

        Glide.with(act).load(providerLogoImageUrl)
                .fitCenter()
                .placeholder(circularProgressDrawable)
                .into(providerLogoImageView);
    }

    /**
     * Function to change the language
     *
     * @param act Activity
     */
    public static void changeLanguage(final Activity act) {
        LinearLayout languageIconLayout = act.findViewById(R.id.languageIconLayout);
        ImageView langImg = act.findViewById(R.id.langImg);
        TextView langText = act.findViewById(R.id.langText);

        languageIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = act.getSharedPreferences("AEROVISIONRENTACAR", Context.MODE_PRIVATE);
                String currLang = sharedPreferences.getString("LANGUAGE", "en");
                // Any stored value other than "en" switches to "en", so the setting always ends up
                // as one of the two languages.
                String updateLanguage = currLang.equals("en") ? "es" : "en";
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("LANGUAGE", updateLanguage);
                // commit writes synchronously, so the new value is stored before the activity
                // restarts and reads it again.
                editor.commit();
                // The activity is restarted with its own intent so the layouts and strings are
                // rebuilt in the new language.
                Intent intent = act.getIntent();
                act.finish();
                act.startActivity(intent);
            }
        });

        SharedPreferences sharedPreferences = act.getSharedPreferences("AEROVISIONRENTACAR", Context.MODE_PRIVATE);
        // The label and flag show the language the user would switch to, not the current one.
        langText.setText(sharedPreferences.getString("LANGUAGE", "en").equals("en") ? "ES" : "EN");

        ViewGroup.LayoutParams params = langImg.getLayoutParams();
        params.height = (int) act.getResources().getDimension(R.dimen.language_img_height);

        Glide.with(act).load(sharedPreferences.getString("LANGUAGE", "en").equals("en")
                ? R.drawable.es : R.drawable.eng)
                .into(langImg);
    }

    /**
     * Function to get bitmap image from URL
     *
     * @param src URL source
     * @return Return bitmap image from URL source
     */
    public static Bitmap getBitmapfromUrl(String src) {
        try {
            Bitmap bitmap = null;

            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // This does network I/O on the calling thread, so it must not run on the main thread.
            // Any failure, including a bad URL, returns null.
            InputStream input = connection.getInputStream();

            bitmap = BitmapFactory.decodeStream(input);

            return bitmap;

        } catch (
                Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Function to return the encoded bitmap from URI
     *
     * @param act Activity
     * @param uri URI image file
     * @return Return the encoded bitmap from URI
     */
    public static String getEncodedBitmapFromUri(Activity act, Uri uri) {
        String encodedBitmap = "";

        try {
            // Only IOException is caught. A bitmap that cannot be decoded, or an unchecked
            // exception, still reaches the caller.
            Bitmap SelectedImage = MediaStore.Images.Media.getBitmap(act.getContentResolver(), uri);

            // Scale to a fixed width, keeping the aspect ratio
            int scaledWidth = 512;
            // The width is always forced to 512 and the height follows the same ratio, so a
            // 2048x1536 image becomes 512x384. A source narrower than 512 is scaled up, not left
            // as is.
            double scalingRatio = (double)scaledWidth / SelectedImage.getWidth();
            // The cast truncates, so a height like 383.9 becomes 383.
            int scaledHeight = (int)(SelectedImage.getHeight() * scalingRatio);
            SelectedImage = Bitmap.createScaledBitmap(SelectedImage, scaledWidth, scaledHeight, true);

            encodedBitmap = encodeToBase64(SelectedImage);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encodedBitmap;
    }

    /**
     * Function to encode bitmap to base 64 string
     *
     * @param bitmap Bitmap image to be encoded
     * @return Encoded bitmap string
     */
    public static String encodeToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // JPEG has no alpha channel, so transparent areas are lost. DEFAULT encoding inserts line
        // breaks into the output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] byteArray = baos.toByteArray();
        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

        return encodedImage;
    }

    /**
     * Function to style the text in Bold and Black
     *
     * @param labelText   Label text
     * @param contentText Text content
     * @return Return style string
     */
    public static Spanned styleBoldBlack(String labelText, String contentText) {
        // The label and content are put into the HTML unescaped, so any "<" or "&" in them is read
        // as markup.
        return Html.fromHtml("<b> <font color=\"#000000\">" + labelText + " </font> </b>" + contentText);
    }

    public static BitmapDrawable writeOnDrawable(Context ctx, int drawableId, String text) {
        // The decoded resource bitmap is immutable, so a mutable ARGB_8888 copy is needed before a
        // Canvas can draw on it.
        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(75);
        paint.setTextAlign(Paint.Align.CENTER);

        Canvas canvas = new Canvas(bm);
        // Text is centred horizontally by Paint.Align.CENTER; the baseline is shifted by half of
        // (descent + ascent), which is negative, so the glyphs sit centred vertically rather than
        // having their baseline on the midline.
        canvas.drawText(text, canvas.getWidth() / 2, (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)), paint);

        return new BitmapDrawable(ctx.getResources(), bm);
    }

    // Function to change theme
    public static void changeTheme(Activity act) {
        // Get provider code
        String providerCode = CommonFunctions.getProviderCode(act);
        int appTheme = R.style.AppTheme;
        int colorPrimary = act.getResources().getColor(R.color.colorPrimary);
        // Provider codes other than BT, ZBCO and AVS keep AppTheme and colorPrimary. Null would
        // throw here, but getProviderCode defaults to "".
        if (providerCode.equals("BT")) {
            colorPrimary = act.getResources().getColor(R.color.colorPrimaryDarkBT);
            appTheme = R.style.AppThemeBT;
        } else if (providerCode.equals("ZBCO")) {
            colorPrimary = act.getResources().getColor(R.color.colorPrimaryDarkZBCO);
            appTheme = R.style.AppThemeZBCO;
        } else if (providerCode.equals("AVS")) {
            colorPrimary = act.getResources().getColor(R.color.colorPrimaryDarkAVS);
            appTheme = R.style.AppThemeAVS;
        }

        // setTheme only affects views inflated after it, so this must run before setContentView.
        act.setTheme(appTheme);
        Window window = act.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The status bar color only shows because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added
        // first. setStatusBarColor needs API 21.
        window.setStatusBarColor(colorPrimary);
    }

    public static int primaryColor(Activity act) {
        String providerCode = CommonFunctions.getProviderCode(act);
        // AVS colors are the default, so an unknown or empty provider code gets the same color as
        // "AVS".
        int colorPrimary = act.getResources().getColor(R.color.colorPrimaryAVS);
        if (providerCode.equals("BT")) {
            colorPrimary = act.getResources().getColor(R.color.colorPrimaryBT);
        } else if (providerCode.equals("ZBCO")) {
            colorPrimary = act.getResources().getColor(R.color.colorPrimaryZBCO);
        } else if (providerCode.equals("AVS")) {
            colorPrimary = act.getResources().getColor(R.color.colorPrimaryAVS);
        }
        return colorPrimary;
    }

    public static void showAppVersion(Activity act) {
        TextView appVersionTxtView = act.findViewById(R.id.txtVersion);
        appVersionTxtView.setText("Version " + CommonFunctions.getAppVersionName(act));
    }

    public static void showCustomAlert(final Activity act, String title, String positiveOptionMsg, String negativeOptionMsg, String alertMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        builder.setTitle(title);
        builder.setMessage(alertMsg);

        builder.setPositiveButton(positiveOptionMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // The positive button closes the calling activity as well as the dialog. A
                // negative option text adds a second button that only closes the dialog.
                act.finish();
            }
        });

        if (negativeOptionMsg != null && !negativeOptionMsg.isEmpty()) {
            builder.setNegativeButton(negativeOptionMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        builder.setCancelable(false);

        builder.show();
    }
}
