package com.brarinex.connectadsdk;

/**
 * Hears the own-ad web view activity being closed or clicked.
 */
public interface ConnectAdOnWebViewListener {
    void onWebViewListenerClosed();

    void onWebViewListenerClicked();
}
