/*
 * Hands downloads started in the Capacitor WebView to the system DownloadManager. The listener
 * derives a file name and tries the public Downloads folder first. If that enqueue throws, it
 * retries in the app's own external Downloads folder. One toast reports either the download or the
 * failure of both attempts.
 */
package com.dalmevik.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // The guessed name comes from the URL, Content-Disposition and MIME type, and serves
            // as both notification title and file name.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            try {
                enqueue(url, userAgent, mimeType, fileName, true);
            } catch (Exception e) {
                // Public Downloads may be unavailable; fall back to the app-specific directory
                try {
                    enqueue(url, userAgent, mimeType, fileName, false);
                } catch (Exception ex) {
                    Toast.makeText(this, "Download failed", Toast.LENGTH_SHORT).show();
                    // Returning skips the success toast below.
                    return;
                }
            }
            Toast.makeText(this, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
        });
    }

    private void enqueue(String url, String userAgent, String mimeType, String fileName, boolean publicDir) {
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        req.setMimeType(mimeType);
        // Copying the WebView's cookies lets the download reuse its session; with no stored
        // cookies, getCookie gives null and no header is sent.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) req.addRequestHeader("Cookie", cookies);
        req.addRequestHeader("User-Agent", userAgent);
        req.setTitle(fileName);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if (publicDir) {
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        }
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Exceptions from here or the destination setters propagate to the listener's fallback.
        dm.enqueue(req);
    }
}
