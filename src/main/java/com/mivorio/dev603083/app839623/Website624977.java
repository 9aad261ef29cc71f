/*
 * Hosts one WebView that shows a bundled asset page, a restored session or a page named by a
 * string resource, and sends taps on non-web links to other apps through Intents. onCreate
 * configures the view and attaches ChromeClient and PageClient. PageClient's callbacks keep
 * pageUrl and pageLoading current; these drive the refresh menu spinner, the Refresh action and
 * the offline dialog. ChromeClient stores a geolocation callback and origin while a runtime
 * permission request is open, and onRequestPermissionsResult answers and clears them. onResume and
 * onPause forward to the WebView, switch cookie sync and set the resumed flag, which gates the
 * offline dialog.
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
import android.webkit.GeolocationPermissions;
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

public class Website624977 extends MivorioActivity {
    int appLabelResId = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL whose load started, excluding about:blank; the Refresh action, the offline dialog's
     * Retry button and its failing-URL check all read it.
     */
    private String pageUrl;
    private int pendingRequestCode = -1;
    /**
     * True between onResume and onPause; the offline dialog is only shown while it is set.
     */
    private boolean resumed;

    /**
     * When true, sms and smsto links skip their own branch in handleUrl, and every URL that
     * UriChecker says should not load in the WebView is opened in another app.
     */
    private boolean externalIntents = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * spinner if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether ChromeClient ever grants
     * location to a page.
     */
    private boolean geolocationEnabled = false;

    /**
     * Applied to four zoom and viewport settings in onCreate, so one flag turns pinch zoom and the
     * overview layout on or off together.
     */
    private boolean zoomEnabled = true;
    /**
     * Held from the permission request until onRequestPermissionsResult or the rationale dialog
     * answers the page; pendingLocationOrigin pairs with it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it. A missing method or a
     * failed call is swallowed, so the call quietly does nothing. It also does nothing once
     * webView is null, as after a renderer loss.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch(NoSuchMethodException ignore) {
            }
            catch(IllegalAccessException ignore) {
            }
            catch(InvocationTargetException ignore) {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show loading. It does nothing until
     * onCreateOptionsMenu has stored the item, which is why that method calls it again when a load
     * is already running.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions =
            { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Answers the page's geolocation prompts and storage quota requests, using the activity's
     * flags and pending-callback fields.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the size the page asked for; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                final int fineLocationCheck = ContextCompat.checkSelfPermission(Website624977.this, Manifest.permission.ACCESS_FINE_LOCATION);
                final int coarseLocationCheck = ContextCompat.checkSelfPermission(Website624977.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Location is granted at once only when both fine and coarse are already held; if
                // either is missing, the request is parked in the pending fields.
                if (fineLocationCheck != PackageManager.PERMISSION_GRANTED || coarseLocationCheck != PackageManager.PERMISSION_GRANTED) {
                    // Permission not granted yet, so keep the request until the user answers
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // With no rationale needed for either permission the system dialog is shown
                    // directly; otherwise the rationale dialog comes first and only its OK button
                    // starts the request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website624977.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website624977.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website624977.this, locationPermissions, 1);
                    } else {
                        // Show Rationale
                        String messageString = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website624977.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel answers the page straight away with a denial and
                                        // does not request the permission.
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onDialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website624977.this)
                                .setMessage(messageString)
                                .setPositiveButton(android.R.string.ok, onDialogClickListener)
                                .setNegativeButton(android.R.string.cancel, onDialogClickListener)
                                .setOnCancelListener(onDialogCancelListener)
                                .create()
                                .show();
                    }
                    // Returns without answering the page; the stored callback is invoked later
                    // from the permission result or the rationale dialog.
                    return;
                }
                // The last argument, retain, is false, so the grant is not kept beyond the current
                // page.
                callback.invoke(origin, true, false);
            } else {
                // Always deny if disabled
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app receives it, and
     * reacts to page start, finish, errors and renderer loss.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL handled or handed off; when about:blank is requested, it is used to redo that
         * navigation.
         */
        String lastUrl = "";

        /**
         * Records the URI in lastUrl before launching. Any exception shows the given message
         * unless the id is 0, and returns false; handleUrl ignores the result and reports the link
         * as handled either way.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntent, but the Intent comes from IntentHelper.createSmsIntent
         * with the link's scheme, and failure always shows the no-app message.
         */
        private boolean startIntentActivity(Uri uri, String protocol) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createSmsIntent(uri, protocol);
                startActivity(intent);
                return true;
            }
            catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was consumed and the WebView must not load it, false to let
         * the WebView load it. Checks run in order: the custom scheme, then tel, sms, mailto, geo,
         * market and YouTube, then the external-intents branch, then the in-WebView cases. Only
         * the first match acts.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriChecker.isCustomSchemeUri(uri)) {
                if (!IntentHelper.openInternalLink(Website624977.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // Set even when the internal link failed, so a later about:blank still repeats
                // this link.
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // URL is for using the dialer, so launch
                launchIntent(Intent.ACTION_DIAL, IntentFactory.convertUri(UriChecker.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentActivity(IntentFactory.convertUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // Url is for using the mailto protocol, so handle
                launchIntent(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                // URL is for a map location, so handle
                launchIntent(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                // URL is for the app market, so launch
                launchIntent(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                // URL is for using Youtube, so launch
                launchIntent(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalIntents) {
                // Open everything except web links outside of the app
                Uri extUri = null;
                try {
                    // Links UriChecker marks as web pages stay in the WebView even in this mode.
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // Conversion and the browser launch can throw; anything other than
                    // ActivityNotFoundException is handled by the catch below.
                    extUri = IntentFactory.toExternalUri(uri);
                    urlString = extUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), urlString);
                    }
                    catch(ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
                catch(Exception ignore) {
                    // Assume invalid url and display message (and don't load in app)
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.shortenForDisplay(UriChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (extUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(extUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
            }
            else {
                // This exact asset path is always loaded in the WebView.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Go back to the last intercepted URL instead of showing the blank page
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean lastUriValid = false;

                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        lastUriValid =
                                "mivorio".equals(lastScheme) ||
                                        "tel".equals(lastScheme) ||
                                        "mailto".equals(lastScheme) ||
                                        "geo".equals(lastScheme) ||
                                        "market".equals(lastScheme) ||
                                        "vnd.youtube".equals(lastScheme) ||
                                        "sms".equals(lastScheme) ||
                                        "smsto".equals(lastScheme);
                    }
                    if (lastUriValid) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }

            // Any other scheme is recorded and loaded normally by the WebView.
            lastUrl = urlString;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            return;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // about:blank is excluded so the blank page loaded by showOfflineDialog does not
            // overwrite the URL that Retry and Refresh reload.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            pageLoading = true;
            startRefreshing();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Normal URL loading case
            if ((urlString != null) && !urlString.equals("")) {
                Uri uri = Uri.parse(urlString);
                return handleUrl(view, uri);
            }
            lastUrl = urlString;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // The request-based overload used from Android N onward goes through the same
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Acts only when the failing URL equals pageUrl, so errors on images or scripts inside the
         * page are ignored. The page is then replaced by about:blank, and the dialog opens only
         * while the activity is resumed and not finishing. Retry reloads pageUrl.
         */
        private void showOfflineDialog(final WebView view, String url) {
            if ((pageUrl != null) && pageUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website624977.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads pass just the failing URL to showOfflineDialog.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the view, and returning true reports the renderer loss as handled
            // so the app process is not killed. Every other use of webView checks it for null
            // afterwards.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the spinner and flushes cookies to storage. History is cleared when the blank
            // offline page finishes, so the back key does not step through it.
            pageLoading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads pageUrl rather than calling reload, so after an error has swapped in
                    // about:blank the original page is fetched again.
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout onCreate uses.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website624977_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history and only leaves the activity when
        // there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    if (grantResults.length > 0) {
                        // Denied if any entry is not granted; results [GRANTED, DENIED] give
                        // false.
                        boolean granted = true;
                        // Denied if any of the permissions was not granted
                        for (int permissionGrant : grantResults) {
                            if (permissionGrant != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                        pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
                    } else {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                    }
                    // Cleared so a later result cannot answer the same page twice.
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                    break;
                }
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means not yet resolved. The label id is resolved once per instance.
        if (appLabelResId == -1) {
            // The resolved id is cached in the field, so the lookup runs once per instance.
            appLabelResId = AppColorResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website624977_activity_title);

        // Must run before CookieSyncManager.getInstance is used in onPageFinished, onResume and
        // onPause.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            // Chrome client is the geolocation delegate
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Handle URIs internally if possible
        webView.setWebViewClient(new PageClient());
        // Allow Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // Next one helps with window.open
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Each WebSettings call below changes only this view's settings object.
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Set database storage path
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Lollipop support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookies can only be set on Lollipop and later.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Enables plugins
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable Zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first goes to an app for its MIME type, then to a browser, and finally a
        // message if neither exists.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the type, so fall back to opening the URL
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String initialPage = "";

        // Check for an initial value
        Intent intent = getIntent();
        if (intent != null) {
            initialPage = intent.getStringExtra("com.mivorio.dev603083.app839623.NAVIGATION_PAGE");
        }
        if ((initialPage != null) && (!initialPage.equals(""))) {
            // Load the content from that page
            String path = "file:///android_asset/Website624977" + initialPage;
            webView.loadUrl(path);
        }
        else if (savedInstanceState != null) {
            // The saved state is used only when no page extra was given, so a named page wins over
            // restored history.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website624977_webview_content));
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The content ad is requested on every create; onDelayedAdLoad requests it again later
        // into the same layout.
        AdLoader.loadContentAd(this, adLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept for startRefreshing and onPageFinished; if a load is already running,
        // the spinner starts at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) startRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after a renderer loss, and then no page history is saved.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView, restarts cookie sync and marks the activity resumed so offline
        // dialogs can appear.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie sync; errors that arrive while paused blank the page but
        // show no dialog.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when a renderer loss has already destroyed and dropped the view.
        if (webView != null) webView.destroy();
    }
}
