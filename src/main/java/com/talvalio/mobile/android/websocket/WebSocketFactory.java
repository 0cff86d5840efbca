package com.talvalio.mobile.android.websocket;

import android.webkit.WebView;

/**
 * The JavaScript bridge object of the camera page (WebViewActivity adds it as
 * "WebSocketFactory"). It only keeps the WebView it belongs to; the page needs no method of it.
 */
public class WebSocketFactory {

    private WebView webView;

    public WebSocketFactory(WebView webView) {
        this.webView = webView;
    }
}
