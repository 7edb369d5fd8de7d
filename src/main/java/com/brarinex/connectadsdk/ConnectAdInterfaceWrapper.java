package com.brarinex.connectadsdk;

import java.io.Serializable;

/**
 * Carries the own ad's HTML to ConnectAdWebViewActivity as the "interface" extra.
 */
public class ConnectAdInterfaceWrapper implements Serializable {
    private final String html;

    public ConnectAdInterfaceWrapper(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }
}
