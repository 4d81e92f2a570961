/*
 * Hosts a single-site browser screen. A main WebView loads a home URL taken from the launching
 * intent or a string resource; links to that host stay inside it, and other hosts go to
 * DownloadHelper. A page may open a popup WebView stacked in the same frame, which back, home-host
 * navigation and a fresh intent remove. The inner chrome client handles file choosing, fullscreen
 * video, geolocation and media permissions, and stores callbacks in activity fields that
 * onActivityResult and onRequestPermissionsResult complete later. A swipe-refresh spinner tracks
 * loading, and a script that strips link targets is injected after most page events.
 */
package com.selvilia.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvilia.app.utils.DownloadHelper;
import com.selvilia.app.utils.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, DownloadListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Chrome client used by both the main and the popup WebViews. It keeps the fullscreen view
     * state between onShowCustomView and onHideCustomView, and reaches activity fields for popups,
     * file choosing and geolocation.
     */
    class CustomWebChromeClient extends WebChromeClient {
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;
        /**
         * System UI flags saved before going fullscreen, so onHideCustomView can put them back.
         */
        private int originalSystemUiVisibility;

        CustomWebChromeClient() {
        }

        /**
         * Builds the popup WebView with the same settings and clients as the main one and stacks
         * it over the main view in the shared frame. It then hands the popup to the engine through
         * the transport message; returning true tells WebView that the window was created.
         */
        @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.e("TEST", "onCreateWindow");
            popupWebView = new WebView(appContext);
            configureWebView(popupWebView);
            popupWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            webviewFrame.addView(popupWebView);
            // The engine passes the transport in the message. The new view must be set on it
            // before sendToTarget, or the page's window.open gets no window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Runs when page script closes its window. It hides and detaches the popup, clears the
         * field so back and navigation see no popup, and shows the main view again. It does
         * nothing when no popup is open.
         */
        public void onCloseWindow(WebView window) {
            Log.v("TEST", "onCloseWindow");
            if (popupWebView != null) {
                popupWebView.setVisibility(View.GONE);
                webviewFrame.removeView(popupWebView);
                popupWebView = null;
                webView.setVisibility(View.VISIBLE);
            }
        }

        public void onRequestFocus(WebView view) {
            Log.v("TEST", "onRequestFocus");
            super.onRequestFocus(view);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * Keeps the origin and callback so onRequestPermissionsResult can answer the page once the
         * runtime location permission result arrives. PermissionHelper starts that request.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            geolocationOrigin = origin;
            geolocationCallback = callback;
            PermissionHelper.requestGeolocationPermission(MainActivity.this, origin, callback);
        }

        /**
         * Builds a chooser that offers image content pickers and, where possible, a camera capture
         * into a new temp file. The pick comes back in onActivityResult under request code 1.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbackLocal, FileChooserParams fileChooserParams) {
            Intent takePictureIntent = null;
            // An earlier callback that is still pending is answered with null, so that page
            // request is closed before the new callback replaces it.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = filePathCallbackLocal;
            Intent takePictureIntent2 = new Intent("android.media.action.IMAGE_CAPTURE");
            // If a camera app resolves, the capture intent is offered only when the temp file was
            // created, and it writes to that file. If no camera app resolves, the bare capture
            // intent is still added.
            if (takePictureIntent2.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    Log.e("ErrorCreatingFile", "Unable to create Image File", e);
                }
                if (photoFile != null) {
                    // The file: path is kept in cameraImagePath so onActivityResult can return it
                    // when the camera gives back no data.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent2.putExtra("PhotoPath", cameraImagePath);
                    takePictureIntent2.putExtra("output", Uri.fromFile(photoFile));
                    takePictureIntent = takePictureIntent2;
                }
            } else {
                takePictureIntent = takePictureIntent2;
            }
            Intent contentSelectionIntent = new Intent("android.intent.action.GET_CONTENT");
            contentSelectionIntent.addCategory("android.intent.category.OPENABLE");
            contentSelectionIntent.setType("image/*");
            // The capture intent, when present, becomes an extra initial choice next to the
            // GET_CONTENT pickers.
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }
            Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
            chooserIntent.putExtra("android.intent.extra.INTENT", contentSelectionIntent);
            chooserIntent.putExtra("android.intent.extra.TITLE", "Image Chooser");
            chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intentArray);
            // Request code 1 is what onActivityResult matches to route the result back to
            // filePathCallback.
            MainActivity.this.startActivityForResult(chooserIntent, 1);
            return true;
        }

        /**
         * A second show request while a fullscreen view is up hides the current one instead of
         * showing the new one.
         */
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            // The supplied view is laid over the whole decor view, and the old UI flags are kept
            // for restoring.
            this.customView = view;
            this.originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            MainActivity.this.getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }

        /**
         * Undoes onShowCustomView. It removes the fullscreen view, restores the saved flags and
         * tells WebView through the callback that the view is gone.
         */
        public void onHideCustomView() {
            ((FrameLayout) MainActivity.this.getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        /**
         * Returns null as the video poster unless a fullscreen view is showing.
         */
        public Bitmap getDefaultVideoPoster() {
            if (this.customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(MainActivity.this.getApplicationContext().getResources(), 213083767);
        }

        /**
         * Media permission requests are granted in full only when the page origin's host equals
         * homeHost exactly; any other host is denied. For example, a request from a page on a
         * different host than homeUrl's is denied.
         */
        public void onPermissionRequest(PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (MainActivity.homeHost.equals(request.getOrigin().getHost())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }
    }

    /**
     * Page-load client that drives the refresh spinner, re-injects the target-stripping script
     * after load events, and decides by URL host whether navigation stays in the WebView.
     */
    private class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            swipeRefresh.setRefreshing(true);
            // URLs ending in .pdf are also handed to DownloadHelper, with an empty disposition and
            // ".pdf" as the type argument.
            if (url.endsWith(".pdf")) {
                DownloadHelper.startDownload(MainActivity.this, url, "", ".pdf");
            }
        }

        /**
         * Each finished page calls requestLocationAccess, which acts only after the first load and
         * makes the frame visible.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            requestLocationAccess();
            swipeRefresh.setRefreshing(false);
            injectScript(view, removeTargetBlankScript);
        }

        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            swipeRefresh.setRefreshing(false);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            swipeRefresh.setRefreshing(false);
            injectScript(view, removeTargetBlankScript);
        }

        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            injectScript(view, removeTargetBlankScript);
        }

        /**
         * Keeps the base handling, which cancels the load, then stops the spinner.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            swipeRefresh.setRefreshing(false);
            injectScript(view, removeTargetBlankScript);
        }

        /**
         * String overload that Android calls before N. Home-host URLs close any popup and return
         * false, so the WebView loads them itself. Other URLs go to
         * DownloadHelper.handleExternalUrl, and its result is returned: true cancels the WebView
         * load, false lets it load. currentUrl is recorded either way for the permission retries.
         */
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            swipeRefresh.setRefreshing(true);
            String host = Uri.parse(url).getHost();
            currentUrl = url;
            // The host match is exact and case-sensitive, so a host that differs only in letter
            // case takes the external route.
            if (MainActivity.homeHost.equals(host)) {
                if (popupWebView != null) {
                    popupWebView.setVisibility(View.GONE);
                    webviewFrame.removeView(popupWebView);
                    popupWebView = null;
                }
                injectScript(webView, removeTargetBlankScript);
                return false;
            }
            boolean success = DownloadHelper.handleExternalUrl(MainActivity.this, url);
            // When the helper did not take the URL, it is kept in externalUrl and the WebView
            // loads it. The spinner is set again only after the first load is over.
            if (!success) {
                externalUrl = url;
                if (!initialLoad) {
                    swipeRefresh.setRefreshing(true);
                }
            }
            injectScript(webView, removeTargetBlankScript);
            return success;
        }

        /**
         * Same decision as the string overload, for N and later, but it does not turn the spinner
         * on before the host check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String host = Uri.parse(request.getUrl().toString()).getHost();
            currentUrl = request.getUrl().toString();
            if (MainActivity.homeHost.equals(host)) {
                if (popupWebView != null) {
                    popupWebView.setVisibility(View.GONE);
                    webviewFrame.removeView(popupWebView);
                    popupWebView = null;
                }
                injectScript(view, removeTargetBlankScript);
                return false;
            }
            boolean success = DownloadHelper.handleExternalUrl(MainActivity.this, request.getUrl().toString());
            if (!success) {
                externalUrl = request.getUrl().toString();
                if (!initialLoad) {
                    swipeRefresh.setRefreshing(true);
                }
            }
            injectScript(view, removeTargetBlankScript);
            return success;
        }
    }

    /**
     * Static, so the values chosen by setHomeUrl are shared across instances. homeHost is null
     * when homeUrl has no host.
     */
    private static String homeHost;
    private static String homeUrl;
    private FrameLayout webviewFrame;
    private ImageView backButton;
    private SwipeRefreshLayout swipeRefresh;
    private Context appContext;
    /**
     * Last URL seen in shouldOverrideUrlLoading. The download permission retries in
     * onRequestPermissionsResult reuse it.
     */
    private String currentUrl;
    private String externalUrl;
    /**
     * file: path of the camera temp file from the latest chooser, used when the result carries no
     * data.
     */
    private String cameraImagePath;
    private Uri cameraUri = null;
    /**
     * Disposition and MIME type of the last onDownloadStart, kept so the download can continue
     * after its permission result.
     */
    private String downloadContentDisposition;
    private String downloadMimeType;
    private ImageView forwardButton;
    private JsBridge jsBridge;
    /**
     * Pair set by onGeolocationPermissionsShowPrompt. The location permission result answers this
     * callback for this origin.
     */
    GeolocationPermissions.Callback geolocationCallback;
    String geolocationOrigin;
    private ValueCallback<Uri> fileCallbackLegacy;
    private ValueCallback<Uri[]> filePathCallback;
    private WebView webView;
    private WebView popupWebView;
    /**
     * True until requestLocationAccess first runs. While it is true, the navigation paths leave
     * the spinner alone.
     */
    private boolean initialLoad = true;
    private boolean toolbarEnabled = true;
    // Periodically strips target="_blank" from links so they open inside the WebView.
    private String removeTargetBlankScript = "javascript: var removeTargetBlank = (function(delay){setInterval(function(){Array.from(document.querySelectorAll('a[target=\"_blank\"]')).forEach(link => link.removeAttribute('target'));console.log('remove');}, delay);});removeTargetBlank(5000)";
    /**
     * Order matters: handleIntent sets homeUrl before initWebViews loads it, and initViews runs
     * first so the swipe layout exists before client callbacks fire. A restored instance asks for
     * location at once, and a fresh one waits 2000 ms. onPageFinished may get there first, since
     * requestLocationAccess acts only once.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainpage);
        this.jsBridge = new JsBridge();
        handleIntent(getIntent());
        initViews();
        initWebViews(savedInstanceState);
        if (savedInstanceState != null) {
            requestLocationAccess();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    requestLocationAccess();
                }
            }, 2000);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the main WebView's history so initWebViews restores it instead of loading homeUrl.
        // The popup is not saved.
        this.webView.saveState(outState);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebViews(Bundle savedInstanceState) {
        this.webView = findViewById(R.id.webview);
        this.webviewFrame = findViewById(R.id.webview_frame);
        configureWebView(this.webView);
        // configureWebView already set both clients; these lines replace them with new instances
        // of the same classes.
        this.webView.setWebViewClient(new MyWebViewClient());
        this.webView.setWebChromeClient(new CustomWebChromeClient());
        if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(homeUrl);
            // The script runs on whatever document is current at this point. The client callbacks
            // inject it again once the page loads.
            injectScript(this.webView, this.removeTargetBlankScript);
        }
    }

    /**
     * Keeps homeUrl and homeHost in step, so change them only through this method.
     */
    private void setHomeUrl(String url) {
        homeUrl = url;
        homeHost = Uri.parse(url).getHost();
    }

    private void enableCookies(WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are a per-WebView setting from Lollipop on. A null view, such as an
        // absent popup, gets only the global setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && webView != null) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Picks the home URL from the intent in priority order: a URL extra, then shared plain text,
     * then a VIEW data URI, each of which must pass isHomeSiteUrl. The first match returns at once
     * without touching the views. If nothing matches, the target_url resource is used, and when
     * the WebView already exists any popup is closed and the main view is shown.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getStringExtra("URL")) && isHomeSiteUrl(intent.getStringExtra("URL"))) {
                setHomeUrl(intent.getStringExtra("URL"));
                return;
            }
            if ("text/plain".equals(intent.getType()) && intent.hasExtra("android.intent.extra.TEXT")
                    && isHomeSiteUrl(intent.getStringExtra("android.intent.extra.TEXT"))) {
                setHomeUrl(intent.getStringExtra("android.intent.extra.TEXT"));
                return;
            }
            Uri data = intent.getData();
            if (data != null && "android.intent.action.VIEW".equals(intent.getAction()) && isHomeSiteUrl(data.toString())) {
                setHomeUrl(data.toString());
                return;
            }
        }
        setHomeUrl(getString(R.string.target_url));
        if (this.webView != null) {
            if (this.popupWebView != null) {
                this.popupWebView.setVisibility(View.GONE);
                this.webviewFrame.removeView(this.popupWebView);
                this.popupWebView = null;
            }
            this.webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts only http or https URLs whose host equals, ignoring case, the host of the target_url
     * resource. For example, an https link on that host passes, while a mailto link, another host,
     * null, or a URL with no host fails. Only the check uses the trimmed string; callers pass the
     * untrimmed one to setHomeUrl.
     */
    private boolean isHomeSiteUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String configuredHost = Uri.parse(getString(R.string.target_url)).getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && configuredHost != null && configuredHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Creates an empty JPEG file in the public Pictures directory, named from the current time to
     * the second plus a unique suffix added by createTempFile. It throws IOException if the file
     * cannot be made.
     */
    private File createImageFile() throws IOException {
        return File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * The toolbar buttons are wired only when the toolbar string resource is non-empty. Otherwise
     * the toolbar row is hidden and the button fields stay null.
     */
    private void initViews() {
        this.appContext = getApplicationContext();
        this.swipeRefresh = findViewById(R.id.swipeToRefresh);
        findViewById(R.id.rootView);
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setOnRefreshListener(this);
        }
        if (TextUtils.isEmpty(getString(R.string.toolbar))) {
            this.toolbarEnabled = false;
        }
        if (this.toolbarEnabled) {
            this.backButton = findViewById(R.id.back);
            this.forwardButton = findViewById(R.id.forward);
            ImageView homeButton = findViewById(R.id.home);
            this.backButton.setOnClickListener(this);
            this.forwardButton.setOnClickListener(this);
            homeButton.setOnClickListener(this);
            return;
        }
        LinearLayout toolbarLayout = findViewById(R.id.lin1);
        if (toolbarLayout != null) {
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the shared setup to the main and popup WebViews alike. It enables JavaScript with
     * the android bridge, multiple windows so window.open reaches onCreateWindow, geolocation, DOM
     * storage and cookies, and routes downloads to this activity. An empty cache string disables
     * caching and clears the cache; a non-empty zoom string enables pinch zoom without on-screen
     * controls.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void configureWebView(WebView localWebView) {
        enableCookies(localWebView);
        localWebView.setVerticalScrollBarEnabled(false);
        localWebView.setHorizontalScrollBarEnabled(false);
        localWebView.getSettings().setJavaScriptEnabled(true);
        localWebView.getSettings().setSavePassword(false);
        // Clients are set here so popups get the same routing.
        localWebView.setWebViewClient(new MyWebViewClient());
        localWebView.setWebChromeClient(new CustomWebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localWebView.getSettings().setSafeBrowsingEnabled(true);
        }
        localWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        localWebView.getSettings().setSupportMultipleWindows(true);
        localWebView.getSettings().setGeolocationEnabled(true);
        localWebView.getSettings().setDomStorageEnabled(true);
        localWebView.getSettings().setDatabaseEnabled(true);
        localWebView.getSettings().setGeolocationEnabled(true);
        localWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        localWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            localWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The JsBridge instance is exposed to page script as the global object android in every
        // WebView configured here.
        localWebView.addJavascriptInterface(this.jsBridge, "android");
        localWebView.getSettings().setLoadWithOverviewMode(true);
        localWebView.getSettings().setAllowFileAccess(false);
        if (TextUtils.isEmpty(getString(R.string.cache))) {
            localWebView.getSettings().setAppCacheEnabled(false);
            localWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            localWebView.clearCache(true);
        } else {
            localWebView.getSettings().setAppCacheEnabled(true);
            localWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            localWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        if (!TextUtils.isEmpty(getString(R.string.zoom))) {
            localWebView.getSettings().setSupportZoom(true);
            localWebView.getSettings().setBuiltInZoomControls(true);
            localWebView.getSettings().setDisplayZoomControls(false);
        }
        localWebView.setDownloadListener(this);
        injectScript(localWebView, this.removeTargetBlankScript);
    }

    /**
     * evaluateJavascript needs KitKat, so older versions load the script as a javascript: URL
     * instead.
     */
    public void injectScript(WebView view, String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, null);
        } else {
            view.loadUrl("javascript:" + script);
        }
    }

    /**
     * Reloads only the main WebView; onPageStarted and onPageFinished then drive the spinner.
     */
    @Override
    public void onRefresh() {
        this.webView.reload();
    }

    /**
     * Keeps the disposition and type so the DOWNLOAD_PERMISSION_REQUEST result can pass them to
     * continueDownload.
     */
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.downloadContentDisposition = contentDisposition;
        this.downloadMimeType = mimetype;
        DownloadHelper.startDownload(this, url, contentDisposition, mimetype);
    }

    /**
     * The body runs once per activity instance, on whichever comes first of onPageFinished or the
     * delayed call from onCreate. It asks PermissionHelper for permissions, clears initialLoad and
     * makes the WebView frame visible.
     */
    public void requestLocationAccess() {
        if (this.initialLoad) {
            if (TextUtils.isEmpty(getString(R.string.enable_gps))) {
                PermissionHelper.requestPermissions(this, new String[0]);
            } else {
                PermissionHelper.requestPermissions(this, new String[0]);
            }
            this.initialLoad = false;
            this.webviewFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back defers to onBackPressed only when the main view has history. Forward steps forward if
     * possible. Home loads homeUrl and shows the spinner once the first load is over.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (this.webView.canGoBack()) {
                    onBackPressed();
                    return;
                }
                return;
            case R.id.forward:
                if (this.webView.canGoForward()) {
                    this.webView.goForward();
                    return;
                }
                return;
            case R.id.home:
                this.webView.loadUrl(homeUrl);
                injectScript(this.webView, this.removeTargetBlankScript);
                if (!this.initialLoad) {
                    this.swipeRefresh.setRefreshing(true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Completes the chooser from onShowFileChooser. On Lollipop and later, the callback gets the
     * picked content URI, or the camera file path when there is no intent or no data string; a
     * cancel, or no path, gives null. The callback is cleared after use so that it is answered
     * only once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != 1 || this.filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (intent == null) {
                    if (this.cameraImagePath != null) {
                        results = new Uri[]{Uri.parse(this.cameraImagePath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (this.cameraImagePath != null) {
                        results = new Uri[]{Uri.parse(this.cameraImagePath)};
                    }
                }
            }
            this.filePathCallback.onReceiveValue(results);
            this.filePathCallback = null;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Below Lollipop, a single URI is returned: the intent's data, or cameraUri when there
            // is no intent.
            if (requestCode == 1 && this.fileCallbackLegacy != null) {
                Uri result = null;
                if (resultCode == RESULT_OK) {
                    try {
                        if (intent == null) {
                            result = this.cameraUri;
                        } else {
                            result = intent.getData();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                    }

                }
                this.fileCallbackLegacy.onReceiveValue(result);
                this.fileCallbackLegacy = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.pauseAnalytics();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.resumeAnalytics();
        // The intent is read again on every resume, so the home URL is reset each time. When the
        // intent carries no home-site URL, any popup is also closed.
        handleIntent(getIntent());
        // Cookie settings are applied to both views again after 1000 ms; a null popup gets only
        // the global setting.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                enableCookies(webView);
                enableCookies(popupWebView);
            }
        }, 1000);
    }

    /**
     * Routes permission results by request code. The two DownloadHelper retry codes retry
     * currentUrl only when the first result was granted. The download code continues with the
     * stored disposition and type whatever the result. The location code answers the saved
     * geolocation callback without retaining it. An empty result array counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DownloadHelper.FIRST_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DownloadHelper.retryAfterPermission(this, this.currentUrl);
            }
        } else if (requestCode == DownloadHelper.SECOND_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DownloadHelper.retryAfterSecondPermission(this, this.currentUrl);
            }
        } else if (requestCode == DownloadHelper.DOWNLOAD_PERMISSION_REQUEST) {
            DownloadHelper.continueDownload(this, this.currentUrl, this.downloadContentDisposition, this.downloadMimeType);
        } else if (requestCode == PermissionHelper.LOCATION_REQUEST && this.geolocationCallback != null) {
            this.geolocationCallback.invoke(this.geolocationOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
        }
    }

    /**
     * Back closes an open popup first, then walks the main view's history, and finishes the
     * activity only when neither applies.
     */
    public void onBackPressed() {
        if (this.popupWebView != null) {
            this.popupWebView.setVisibility(View.GONE);
            this.webviewFrame.removeView(this.popupWebView);
            this.popupWebView = null;
            this.webView.setVisibility(View.VISIBLE);
        } else if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            finish();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Destroys the main WebView and any open popup along with the activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            this.webView.destroy();
        }
        if (this.popupWebView != null) {
            this.popupWebView.destroy();
        }
    }
}
