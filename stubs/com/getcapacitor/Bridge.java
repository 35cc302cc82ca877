// Stand-in for Capacitor's Bridge, whose Gradle Android library can't be built here:
// only the member MainActivity calls.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    Bridge(Context context) {
        // Creates a bare WebView with no client or settings and loads nothing, unlike Capacitor's
        // Bridge, which configures its WebView and loads the app.
        webView = new WebView(context);
    }

    public WebView getWebView() {
        return webView;
    }
}
