/*
 * Shows a reservation voucher by loading the URL from the voucherUrl extra into a WebView, under a
 * toolbar whose navigation button closes the screen. The progress view stays up for a fixed three
 * seconds rather than until the page loads. resize lets the WebView's height be set later in units
 * scaled by screen density.
 */
package com.norsavio.aerovisionrentacar;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

public class ReservationVoucherActivity extends AppActivity {

    private View mainView, progressBarView;
    private WebView resVoucherWebView;

    private String voucherUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_voucher);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.voucher_title));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        voucherUrl = getIntent().getExtras().getString("voucherUrl");

        findViewsById();

        CommonFunctions.showProgress(true, progressBarView, mainView);

        setDataToView();

        // new Handler() binds to the looper of the thread running onCreate, the main thread, so
        // run executes on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonFunctions.showProgress(false, progressBarView, mainView);
            }
        }, 3000); // Delay 3000 Milli Seconds Or 3 Seconds
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);

        resVoucherWebView = findViewById(R.id.resVoucherWebView);
    }

    public void setDataToView() {

        // JavaScript is turned on for the voucher page. Overview mode with a wide viewport zooms
        // out so the whole page width fits the screen.
        resVoucherWebView.getSettings().setJavaScriptEnabled(true);
        resVoucherWebView.getSettings().setLoadWithOverviewMode(true);
        resVoucherWebView.getSettings().setUseWideViewPort(true);
        resVoucherWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        resVoucherWebView.setScrollbarFadingEnabled(false);

        resVoucherWebView.loadUrl(voucherUrl);
    }

    /**
     * The layout change runs on the UI thread, so a caller on another thread can use this method.
     * Height is multiplied by screen density: 400 at density 2.5 gives (int)1000.0 = 1000 pixels,
     * and the width is the full screen width in pixels.
     */
    public void resize(final float height) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resVoucherWebView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int)(height * getResources().getDisplayMetrics().density)));
            }
        });
    }
}
