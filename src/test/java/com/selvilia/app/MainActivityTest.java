/*
 * Robolectric tests of MainActivity's WebView screen. The file also provides the static helpers
 * and HOME that the download and permission tests import. No page really loads, so the tests call
 * the WebViewClient and WebChromeClient callbacks taken from the WebView's shadow by hand. They
 * read results from shadow records such as back, forward and reload counts and the last loaded
 * URL. Every test launches its own activity.
 */
package com.selvilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal the target_url string resource, which the first test asserts. The deep-link test
     * relies on this host.
     */
    public static final String HOME = "https://example.com/";

    public static MainActivity launch(Intent intent) {
        // setup() runs create, start and resume, so the views and WebView clients exist before any
        // assertion; a null intent gives a plain launch.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    // Robolectric's WebView loads nothing: this puts the pages in its history as if they had been visited.
    public static void visit(WebView webView, String... urls) {
        for (String url : urls) {
            shadowOf(webView).pushEntryToHistory(url);
        }
    }

    public static WebChromeClient chrome(Activity activity) {
        return shadowOf(webView(activity)).getWebChromeClient();
    }

    public static WebView openPopup(MainActivity activity) {
        // The chrome client must put the popup's WebView into this transport, which is what
        // openPopup returns.
        WebView.WebViewTransport transport = webView(activity).new WebViewTransport();
        // The main-looper Handler and the transport as obj give onCreateWindow the message shape
        // WebView itself passes.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // The arguments are isDialog false and isUserGesture true; true from onCreateWindow means
        // the popup was accepted.
        assertTrue(chrome(activity).onCreateWindow(webView(activity), false, true, message));
        return transport.getWebView();
    }

    @Test
    public void mainScreenConfiguresTheWebViewAndLoadsTheHomeSite() {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        assertEquals(HOME, activity.getString(R.string.target_url));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin1).getVisibility());

        View frame = activity.findViewById(R.id.webview_frame);
        // The frame stays hidden until a page finishes.
        assertEquals(View.INVISIBLE, frame.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, frame.getVisibility());

        // A second launch that never gets onPageFinished must still show its frame after 2 seconds
        // of main-looper time.
        View frameAfterTwoSeconds = launch(null).findViewById(R.id.webview_frame);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, frameAfterTwoSeconds.getVisibility());
    }

    @Test
    public void barGoesBackForwardAndHome() {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        // Two history entries make goBack possible; the counts show that each bar click reaches
        // the WebView.
        visit(webView, HOME, HOME + "page");
        activity.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.findViewById(R.id.forward).performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        // Another URL is loaded first, so HOME as the last URL can only come from the home click.
        webView.loadUrl(HOME + "other");
        activity.findViewById(R.id.home).performClick();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsAndTheSpinnerStopsWhenThePageEnds() {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        // Called directly in place of a swipe gesture.
        activity.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, HOME, null);
        assertTrue(swipe.isRefreshing());
        client.onPageFinished(webView, HOME);
        assertFalse(swipe.isRefreshing());
        client.onPageStarted(webView, HOME, null);
        // An error after a start must also stop the spinner, or a failed load would leave it
        // spinning.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", HOME);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void deepLinksOnTheHomeHostOpenThereAndOthersFallBackToTheHomeSite() {
        // The URL can come from a "URL" extra, shared plain text, or ACTION_VIEW data. A host
        // other than HOME's falls back to HOME.
        Intent extra = new Intent().putExtra("URL", HOME + "extra");
        assertEquals(HOME + "extra", shadowOf(webView(launch(extra))).getLastLoadedUrl());
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, HOME + "shared");
        assertEquals(HOME + "shared", shadowOf(webView(launch(shared))).getLastLoadedUrl());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "view"));
        assertEquals(HOME + "view", shadowOf(webView(launch(view))).getLastLoadedUrl());
        Intent elsewhere = new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example.org/page"));
        assertEquals(HOME, shadowOf(webView(launch(elsewhere))).getLastLoadedUrl());
    }

    @Test
    public void popupOpensOverThePageAndClosesOnRequestOrHomeLink() {
        MainActivity activity = launch(null);
        // WebView calls onCreateWindow only when multiple windows are supported.
        assertTrue(webView(activity).getSettings().supportMultipleWindows());
        FrameLayout frame = activity.findViewById(R.id.webview_frame);
        WebView popup = openPopup(activity);
        assertSame(frame, popup.getParent());
        // The popup sits as a second child of the frame, above the main WebView.
        assertEquals(2, frame.getChildCount());
        chrome(activity).onCloseWindow(popup);
        assertNull(popup.getParent());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());

        WebView second = openPopup(activity);
        // A link back to HOME's host from a popup returns false and also removes the popup from
        // the frame.
        assertFalse(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, HOME + "page"));
        assertNull(second.getParent());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNothingToThePage() {
        MainActivity activity = launch(null);
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(chrome(activity).onShowFileChooser(webView(activity), callback, null));
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // Request code 1 identifies the chooser result; receiveResult feeds that result back into
        // the activity.
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/picked/1");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(0)[0]);

        chrome(activity).onShowFileChooser(webView(activity), callback, null);
        // A cancel still calls the callback, with null, so the page learns that nothing was
        // picked.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }

    @Test
    public void backKeyClosesThePopupThenGoesBackThenLeaves() {
        MainActivity activity = launch(null);
        WebView popup = openPopup(activity);
        // The popup is opened before the history is filled. Each back press then removes one
        // layer: popup, then history, then the activity.
        visit(webView(activity), HOME, HOME + "page");
        activity.onBackPressed();
        assertNull(popup.getParent());
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoShowsOverEverythingAndHides() {
        MainActivity activity = launch(null);
        View video = new View(activity);
        boolean[] hidden = {false};
        // The lambda records that hiding the view calls the CustomViewCallback.
        chrome(activity).onShowCustomView(video, () -> hidden[0] = true);
        // The video goes straight into the decor view, so it covers the bar and the WebView.
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        chrome(activity).onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }

    @Test
    public void pageCameraOrMicrophoneRequestsAreGrantedToTheHomeSiteAlone() {
        MainActivity activity = launch(null);
        List<String> answers = new ArrayList<>();
        for (String origin : new String[]{HOME, "https://elsewhere.example.org/"}) {
            // Each request records whether grant or deny was called, and for which origin.
            chrome(activity).onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant " + origin); }
                public void deny() { answers.add("deny " + origin); }
            });
        }
        assertEquals(List.of("grant " + HOME, "deny https://elsewhere.example.org/"), answers);
    }

    @Test
    public void jsBridgeIsRegisteredAsAndroidInEveryWebView() {
        MainActivity activity = launch(null);
        assertTrue(shadowOf(webView(activity)).getJavascriptInterface("android") instanceof JsBridge);
        assertTrue(shadowOf(openPopup(activity)).getJavascriptInterface("android") instanceof JsBridge);
    }

    @Test
    public void recreatedActivityRestoresTheWebViewInsteadOfLoadingHome() {
        // The controller is kept because recreate must run on the same one; it saves state and
        // builds a new activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        visit(webView(controller.get()), HOME, HOME + "page");
        controller.recreate();
        WebView restored = webView(controller.get());
        assertEquals(HOME + "page", restored.getUrl());
        // The last loaded URL is the restored page and not HOME, so HOME was not loaded over the
        // restored state.
        assertEquals(HOME + "page", shadowOf(restored).getLastLoadedUrl());
    }
}
