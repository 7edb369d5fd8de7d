/*
 * Builds its view in code: a JavaScript-enabled WebView fills a FrameLayout and loads the HTML
 * from the "interface" extra, and a close Button is pinned to the top end. Both handlers read the
 * static listener at event time, so whichever listener ConnectAdInterstitial holds then gets the
 * call, and a null listener is skipped.
 */
package com.brarinex.connectadsdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brarinex.connectadsdk.ConnectAdInterfaceWrapper;
import com.brarinex.connectadsdk.ConnectAdInterstitial;

/**
 * Shows an own interstitial ad's HTML full screen with a close control. A tap on the ad and the
 * close reach ConnectAdInterstitial.connectAdOnWebViewListener.
 */
public class ConnectAdWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is missing, which leaves the web view blank.
        ConnectAdInterfaceWrapper wrapper = (ConnectAdInterfaceWrapper) getIntent().getSerializableExtra("interface");

        FrameLayout layout = new FrameLayout(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        if (wrapper != null) {
            webView.loadData(wrapper.getHtml(), "text/html", "UTF-8");
        }
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_UP counts, so each gesture reports at most one click.
                if (event.getAction() == MotionEvent.ACTION_UP && ConnectAdInterstitial.connectAdOnWebViewListener != null) {
                    ConnectAdInterstitial.connectAdOnWebViewListener.onWebViewListenerClicked();
                }
                // Returning false leaves the touch unconsumed, so the WebView still scrolls and
                // handles links.
                return false;
            }
        });
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(Color.DKGRAY);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConnectAdInterstitial.connectAdOnWebViewListener != null) {
                    // The listener hears the close before finish() ends the activity.
                    ConnectAdInterstitial.connectAdOnWebViewListener.onWebViewListenerClosed();
                }
                finish();
            }
        });
        // Added after the web view, so it draws on top of it.
        layout.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);
    }
}
