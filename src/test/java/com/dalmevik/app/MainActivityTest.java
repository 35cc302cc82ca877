/*
 * Robolectric tests for how MainActivity handles file downloads. Each test launches the activity
 * from the package's launch intent, fires the bridge WebView's download listener by hand, then
 * checks the requests queued in the shadow DownloadManager and the latest toast. A target folder
 * is made unusable by replacing it with a plain file. That forces the fallback from shared
 * Downloads to the app's own external files folder, and then to failure.
 */
package com.dalmevik.app;

import static android.os.Environment.DIRECTORY_DOWNLOADS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One URL serves both for setting the cookie and for starting downloads, so the cookie lookup
     * for the download finds it.
     */
    private static final String URL = "https://files.test/get?id=7";
    private MainActivity activity;

    @Before
    public void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalmevik.app");
        // Proves the manifest makes MainActivity the launcher entry; otherwise the intent would be
        // null and the lookup would fail.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private ShadowDownloadManager download(String name) {
        // Stands in for the page starting a download; the content-disposition carries the file
        // name that becomes the request title and destination name.
        shadowOf(activity.getBridge().getWebView()).getDownloadListener().onDownloadStart(
                URL, "UA", "attachment; filename=\"" + name + "\"", "application/pdf", 42);
        // Requests pile up in this shadow across calls within one test, so later indexes and
        // counts include earlier downloads.
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /**
     * Swaps the directory for an empty regular file at the same path, so nothing can be written
     * beneath it; delete only removes an empty or missing directory.
     */
    private static void block(File dir) throws Exception {
        dir.delete();
        dir.getParentFile().mkdirs();
        dir.createNewFile();
    }

    @Test
    public void startShowsBridgeWebView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.getBridge().getWebView(), content.getChildAt(0));
    }

    @Test
    public void downloadGoesToSharedDownloads() {
        // The cookie for this URL should come back as a Cookie header ahead of User-Agent.
        CookieManager.getInstance().setCookie(URL, "s=1");
        ShadowRequest req = shadowOf(download("a.pdf").getRequest(0));
        assertEquals("a.pdf", req.getTitle());
        assertEquals("application/pdf", req.getMimeType());
        assertEquals(List.of(Pair.create("Cookie", "s=1"), Pair.create("User-Agent", "UA")),
                req.getRequestHeaders());
        File shared = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(shared, "a.pdf")), req.getDestination());
        assertEquals("Downloading a.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fallsBackToAppFolderOrFails() throws Exception {
        block(Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS));
        ShadowRequest req = shadowOf(download("b.pdf").getRequest(0));
        // No cookie was set in this test, so User-Agent is the only header.
        assertEquals(List.of(Pair.create("User-Agent", "UA")), req.getRequestHeaders());
        File own = activity.getExternalFilesDir(DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(own, "b.pdf")), req.getDestination());
        assertEquals("Downloading b.pdf", ShadowToast.getTextOfLatestToast());

        block(own);
        // With both folders blocked, no request is enqueued; the count stays at the one from
        // b.pdf.
        assertEquals(1, download("c.pdf").getRequestCount());
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
    }
}
