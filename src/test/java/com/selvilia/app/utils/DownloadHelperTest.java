/*
 * Tests the download and external-link paths through MainActivity's WebView callbacks. Results are
 * read from ShadowDownloadManager's recorded requests and from started activities. setUp turns on
 * activity checking, so an intent that no activity resolves throws in startActivity. That is how
 * handleExternalUrl's false path is reached.
 */
package com.selvilia.app.utils;

import static com.selvilia.app.MainActivityTest.HOME;
import static com.selvilia.app.MainActivityTest.launch;
import static com.selvilia.app.MainActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvilia.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    MainActivity activity;
    WebView webView;

    @Before
    public void setUp() {
        // Without this, Robolectric accepts any startActivity and handleExternalUrl would always
        // return true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity = launch(null);
        webView = webView(activity);
    }

    ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    ShadowDownloadManager.ShadowRequest onlyDownload() {
        // Exactly one request is expected; none or a duplicate fails here.
        assertEquals(1, downloads().getRequestCount());
        return shadowOf(downloads().getRequest(0));
    }

    @Test
    public void downloadLinkBecomesADownloadManagerRequest() {
        // The disposition's filename wins over the URL's "get?id=7" when the name is guessed.
        shadowOf(webView).getDownloadListener().onDownloadStart(HOME + "get?id=7", "agent",
                "attachment; filename=\"report.zip\"", "application/zip", 100);
        ShadowDownloadManager.ShadowRequest request = onlyDownload();
        assertEquals(Uri.parse(HOME + "get?id=7"), request.getUri());
        assertEquals("report.zip", request.getDestination().getLastPathSegment());
        assertEquals("application/zip", request.getMimeType());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }

    @Test
    public void pdfPageBecomesADownload() {
        // Starting a page whose URL ends in .pdf enqueues it as a download named from the URL
        // path.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME + "docs/guide.pdf", null);
        assertEquals("guide.pdf", onlyDownload().getDestination().getLastPathSegment());
    }

    @Test
    public void permissionAnswersCarryTheDownloadOn() {
        String url = HOME + "files/report";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"report.zip\"", "application/zip", 100);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The codes 12, 10 and 11 match DownloadHelper's constants written as literals, so they
        // must follow any change there.
        activity.onRequestPermissionsResult(12, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(10, storage, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(11, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // Across these calls, three requests are recorded. The second keeps the link's name and
        // type; the third targets the bare URL.
        assertEquals(3, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest kept = shadowOf(downloads().getRequest(1));
        assertEquals("report.zip", kept.getDestination().getLastPathSegment());
        assertEquals("application/zip", kept.getMimeType());
        assertEquals(Uri.parse(url), shadowOf(downloads().getRequest(2)).getUri());
    }

    @Test
    public void linkElsewhereGoesToTheAppThatOpensIt() {
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5550100"));
        // Registering a resolver makes the tel: intent resolve under activity checking.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(dial, dialer);

        // True means the WebView does not try to load tel: itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5550100"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:5550100"), started.getData());
    }

    @Test
    public void linkThatNoAppOpensStaysInTheWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // No activity resolves this URL, so startActivity throws and the WebView keeps the link.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example.org/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
