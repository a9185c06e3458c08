/*
 * Shows the chat as a web page in a WebView rather than as a native list. onCreate builds a URL
 * from AppConfig.apiUrl with action=chat and the provider code, then loads it with JavaScript and
 * DOM storage enabled. The progress view is hidden by a fixed one-second timer, not by the page
 * finishing loading.
 */
package com.norsavio.aerovisionrentacar;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

public class ChatWebViewActivity extends AppActivity {

    private View mainView;
    private View progressBarView;
    private WebView chatWebView;
    private String chatUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_web_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        chatUrl = AppConfig.apiUrl
                + "/web-view"
                + "?action=chat"
                + "&providerCode="+CommonFunctions.getProviderCode(this);

        findViewsById();

        CommonFunctions.showProgress(true, progressBarView, mainView);
        setDataToView();
        // The progress view is hidden 1000 ms after onCreate whether or not the page has loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonFunctions.showProgress(false, progressBarView, mainView);
            }
        },1000);
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        chatWebView = findViewById(R.id.chatWebView);
    }

    public void setDataToView() {
        WebSettings webSettings = chatWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Overview mode with a wide viewport fits the page to the screen width; zooming works by
        // pinch, with the on-screen controls hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        chatWebView.loadUrl(chatUrl);
    }
}
