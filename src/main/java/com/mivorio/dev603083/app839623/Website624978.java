/*
 * Hosts one WebView that shows a bundled asset page, a restored state or a configured start URL,
 * and decides where each link goes. UrlWebViewClient either lets the WebView load a URL or sends
 * it to another app through intents (dialer, messaging, mail, maps, store, video, browser). It
 * records lastUrl so that a return to about:blank can replay the last link. ChromeWebViewClient
 * answers geolocation prompts; when runtime location permission is missing, it parks the callback
 * and origin in activity fields, and onRequestPermissionsResult later completes and clears them.
 * Load progress moves through pageLoading and refreshItem, and lifecycle methods pause, resume and
 * destroy the WebView and cookie syncing.
 */
package com.mivorio.dev603083.app839623;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website624978 extends MivorioActivity {
    /**
     * Request code that sends onRequestPermissionsResult into the geolocation branch; every other
     * code goes to the superclass.
     */
    private static final int PERMISSION_REQUEST_ID_LOCATION = 1;
    /**
     * Fine and coarse location are always requested together, and the result handler counts the
     * request as granted only when every returned entry is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one helper is shared by all instances; only isParentReachable uses it.
     */
    private static MivorioActivity.NavigationChecker activityHelper = new NavigationChecker();

    WebView webView;
    /**
     * Last non-blank URL whose load started; it is null until the first page starts. Refresh and
     * the connection-error retry reload it, and showConnectionError compares failing URLs against
     * it.
     */
    private String currentUrl;
    int appLabelResId = -1;
    private int pendingId = -1;
    /**
     * True between onResume and onPause; showConnectionError raises its dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Private and only set here, so external mode is off: sms links take the messaging branch and
     * web links load inside the WebView.
     */
    private boolean externalOpenEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restore the
     * loading indicator for a page already in progress.
     */
    private boolean pageLoading = false;
    /**
     * Gates both setGeolocationEnabled in onCreate and the prompt handler; while false, every page
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held together with pendingGeoOrigin while a runtime permission request is open;
     * onRequestPermissionsResult invokes it and then resets both to null.
     */
    private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it when unavailable.
    private void invokeWebViewMethod(String methodName) {
        // webView becomes null after the render process dies, so calls made after that are
        // skipped.
        if (webView != null) {
            try {
                // getMethod finds only public methods, and each lookup or invoke failure is
                // swallowed, so a missing method makes the call a no-op.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Supplies storage quota and geolocation answers to the page.
     */
    final class ChromeWebViewClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, ignoring the current and total quota; a 3
            // MB estimate, for example, yields a 6 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final android.webkit.GeolocationPermissions.Callback callback) {
            // Denies without retaining, so the page may prompt again later.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both location permissions must already be held; if either is missing, the request
            // path runs.
            if (ContextCompat.checkSelfPermission(Website624978.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(Website624978.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Stored so that the dialog or the asynchronous permission result can answer the
                // page later; a newer prompt replaces an older pair.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // When the system asks for no rationale on either permission, permissions are
                // requested directly; otherwise an explanation dialog comes first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website624978.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Website624978.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Website624978.this,
                            locationPermissions,
                            PERMISSION_REQUEST_ID_LOCATION);
                } else {
                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Positive requests permissions again, and the answer arrives in
                            // onRequestPermissionsResult. Negative denies the page at once.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website624978.this,
                                            locationPermissions,
                                            PERMISSION_REQUEST_ID_LOCATION);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog with back or an outside tap counts as a refusal, so
                    // the page is not left waiting for an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Website624978.this);
                    AlertDialog dialog = builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create();
                    dialog.show();
                }

            } else {
                // Permission is already held, so access is allowed; retain is false, so the page
                // asks again on later requests.
                callback.invoke(origin, true, false);
            }
        }
    }

    /**
     * Intercepts every top-level navigation and error, and tracks page-load state for the toolbar
     * indicator.
     */
    final class UrlWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or let through; the about:blank branch replays it.
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded before the attempt so a later about:blank can replay the link even
         * if it fails. Returns false, with a toast, when building or starting the intent throws.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts a plain action-and-URI intent; an errorResourceId of 0 suppresses the failure
         * toast.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, false to
         * let the WebView load it. Branches are checked in order: custom scheme, tel, sms (only
         * outside external mode), mailto, geo, market, vnd.youtube, external mode, the asset
         * folder, about:blank, and finally everything else loads in place.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String fullUrlString = uri.toString();

            // Custom-scheme links open inside the app; on failure a toast shows the link's display
            // form, and the link is consumed either way.
            if (UriChecker.isCustomSchemeUri(uri)) {
                if (!IntentHelper.openInternalLink(Website624978.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Uses ACTION_DIAL, so the dialer opens with the normalized number and the user
                // still has to confirm the call.
                startActivityForUri(Intent.ACTION_DIAL, IntentFactory.convertUri(UriChecker.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(IntentFactory.convertUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalOpenEnabled) {
                Uri openUri = null;
                String openUrl = null;
                try {
                    // URLs the helper keeps in the WebView load in place, with lastUrl updated.
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        lastUrl = fullUrlString;
                        return false;
                    }

                    // The converted URI goes to the browser; if no browser exists, a toast appears
                    // and the link is still consumed.
                    openUri = IntentFactory.toExternalUri(uri);
                    openUrl = openUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), openUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = openUrl;
                    return true;
                } catch (Exception e) {
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.shortenForDisplay(UriChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (openUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(openUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = openUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = fullUrlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(fullUrlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(fullUrlString)) {
                // Going back to the blank page: replay the last handled URL instead
                Uri lastUri = Uri.parse(lastUrl);
                // These are the schemes sent to other apps. Replaying one goes back through
                // handleUrlScheme, so, for example, a last tel: link opens the dialer again; any
                // other last URL, such as an https page, is reloaded in the WebView.
                boolean isKnownScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isKnownScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (isKnownScheme) {
                    handleUrlScheme(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary pages are recorded and then loaded by the WebView itself.
                lastUrl = fullUrlString;
                return false;
            }
        }

        /**
         * Request-based callback; it delegates with the request's URI.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlScheme(webView, Uri.parse(url));
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // Clears the load flag and collapses the refresh action view that onPageStarted
            // expanded.
            pageLoading = false;

            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // about:blank is what showConnectionError loads. Clearing history leaves canGoBack
            // false, so the back key in onKeyDown falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and retry still target the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;

            startRefreshAnimation();
        }

        private void showConnectionError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // Swaps the browser's error page for a blank one; this happens even when no dialog
                // can be shown.
                view.loadUrl("about:blank");

                // The dialog appears only while the activity is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website624978.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl still holds the failed page, because onPageStarted does
                            // not overwrite it with about:blank.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Request-based error callback; it passes the request URL to showConnectionError.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            showConnectionError(view, url);
        }

        /**
         * Destroys the dead WebView and nulls the field, which is why other WebView uses check for
         * null. Returning true tells the system the app handled the crash, so the process is not
         * killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Keeps the default behaviour, so no response is substituted.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isParentReachable(this, "material");
    }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Website624978_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Website"; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the label id as not yet fetched, so it is looked up once per instance.
        if (appLabelResId == -1) {
            appLabelResId = AppColorResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website624978_activity_title);

        // Creates the sync manager that onPageFinished, onPause and onResume later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebViewClient());
        // Geolocation is switched on in the WebView only when the flag allows it.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; package com.x, for example, gives
        // /data/data/com.x/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These two calls exist only from Lollipop on: they allow mixed content in compatibility
        // mode and accept third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and pages
        // open zoomed out to a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to a viewer app for their URL and MIME type. If none exists, the
        // URL goes to the browser, and if that also fails a toast appears.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String pageToLoad = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageToLoad = intent.getStringExtra("com.mivorio.dev603083.app839623.NAVIGATION_PAGE");
        }
        if (pageToLoad != null && !pageToLoad.equals("")) {
            String urlForPage = "file:///android_asset/Website624978" + pageToLoad;
            webView.loadUrl(urlForPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website624978_webview_content));
        }

        // Fills the content ad slot once the page load has been started.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout, AdFormats.AdPosition.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same slot when the delayed ad callback fires.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout, AdFormats.AdPosition.CONTENT);
    }

    /**
     * Null until the options menu exists; startRefreshAnimation and onPageFinished check for this.
     */
    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be built after a page has already started, so the loading indicator is
        // expanded here.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // webView may already be null here after a render-process crash.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first; only when no history is left does the activity
        // handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Expands the refresh action view as a loading indicator; before the menu exists it does
     * nothing.
     */
    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is reloaded instead of calling reload(), because after an error
                    // the WebView shows about:blank and reload() would reload that blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView by reflection, then stops cookie syncing and marks the activity as
        // not resumed.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ID_LOCATION:
                // Completes a stored geolocation prompt only; if none is stored, the superclass
                // gets the result.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean permissionGranted = true;
                    // Every entry must be granted, and an empty array counts as denial. For
                    // example, [GRANTED, DENIED] gives false.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }
                    } else {
                        permissionGranted = false;
                    }
                    // Answers without retaining, then clears the pair so a later result with no
                    // stored prompt goes to the superclass.
                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's back and forward list into the bundle that onCreate restores
            // when no page extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
