package com.norsavio.aerovisionrentacar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base for all screens: status bar colour, optional portrait lock, language setup, login flag and
 * the daily offers popup.
 */
public class AppActivity extends AppCompatActivity {
    public boolean isLogged = false;
    private final Handler offersHandler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor();
        if (getResources().getBoolean(R.bool.portrait_only)) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

        // Set default language (English or Spanish)
        CommonFunctions.setDefaultLanguage(this);

        // Check if user is already logged in
        if (CommonFunctions.isLogged(this)) { isLogged = true; }

        // Open dynamic offers popup activity
        if (!CommonFunctions.getProviderCode(this).equals("")) { openOffersActivity(); }
    }

    @Override protected void onResume() { super.onResume(); }

    @Override protected void onRestart() { super.onRestart(); }

    @Override protected void onDestroy() { offersHandler.removeCallbacksAndMessages(null); super.onDestroy(); }

    private void startDashboardActivity() { startActivity(new Intent(this, DashboardActivity.class)); finish(); }

    // Method to open offers activity (only once in a day if app is opened multiple times)
    private void openOffersActivity() {
        // Fires 60000 ms (one minute) after this activity is created, unless it has been destroyed
        // by then. Every activity creation schedules another check.
        offersHandler.postDelayed(new Runnable() {
            @Override public void run() {
                DateFormat df = new SimpleDateFormat("yyyyMMdd");
                String now = df.format(new Date());
                SharedPreferences sharedPref = getSharedPreferences("AEROVISIONRENTACAR", Context.MODE_PRIVATE);
                String lastDate = sharedPref.getString("OFFERS_LAST_LAUNCH_DATE", "nodate");
                // The stored date is a yyyyMMdd day stamp, for example "20240105", so the popup
                // opens at most once per calendar day. The default "nodate" never matches, so the
                // first run shows it.
                if (!lastDate.contains(now)) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("OFFERS_LAST_LAUNCH_DATE", now);
                    editor.commit();

                    startOffersPopupActivity();
                }
            }
        }, 60000);
    }

    // Method to open offers popup activity
    public void startOffersPopupActivity() {
        startActivity(new Intent(this, OffersPopupActivity.class));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void setStatusBarColor() {
        Window window = AppActivity.this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(CommonFunctions.primaryColor(this));
    }
}
