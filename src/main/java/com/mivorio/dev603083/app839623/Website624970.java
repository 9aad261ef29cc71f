/*
 * Shows one web page screen: it loads a bundled asset page named by an intent extra, or restores
 * saved history, or loads a default URL from a string resource. onCreate configures the WebView.
 * The pause and resume callbacks forward to the view and to cookie syncing. ExternalLinkClient
 * tracks page progress in the shared loading and lastLoadedUrl fields, which the refresh menu item
 * and the retry dialog read, and it sends non-web links to dialer, mail, map, store, video, SMS or
 * browser intents. GeoChromeClient answers geolocation prompts, parking the callback in the
 * pendingGeo fields until onRequestPermissionsResult answers it for request code 1.
 */
package com.mivorio.dev603083.app839623;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website624970 extends MivorioActivity {

    /**
     * Both location permissions are requested together with request code 1, and
     * onRequestPermissionsResult allows the site only when every returned entry is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static NavigationChecker parentHelper = new NavigationChecker();

    /**
     * Null-checked in most places because onRenderProcessGone destroys the view and clears this
     * field.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so the progress helpers and onPageFinished check
     * it before touching the action view.
     */
    MenuItem refreshItem;

    int appLabelResId = -1;
    /**
     * Holds the last URL that onPageStarted saw, except about:blank; refresh reloads it, and
     * showRetryDialog compares each failing URL with it.
     */
    private String lastLoadedUrl;
    private int lastRequestCode = -1;
    /**
     * When true, SMS links skip their own branch and, like other web links, go through the
     * external-link branch of handleUrlScheme.
     */
    private boolean handleExternalLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be created after a load has already started.
     */
    private boolean loading = false;
    /**
     * Turns on the WebView geolocation setting and also decides whether GeoChromeClient may grant
     * a prompt at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together;
     * the on-screen zoom buttons are hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * True only between onResume and onPause; the retry dialog is shown only while this holds.
     */
    private boolean resumed;
    /**
     * Set together with pendingGeoOrigin only when a runtime permission request is needed, and
     * cleared once onRequestPermissionsResult has answered the WebView.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method found by name, so the lifecycle forwarding in
     * onPause and onResume works through reflection. If the method is missing, inaccessible or
     * throws, the exception is swallowed and nothing happens. A null view is a no-op.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (webView == null) {
            return;
        }

        try {
            // Look the method up by name and call it on the web view, if it exists
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        }
        catch (NoSuchMethodException ignore) {}
        catch (IllegalAccessException ignore) {}
        catch (InvocationTargetException ignore) {}
    }

    /**
     * Uses the refresh item's expanded action view as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website624970_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means not resolved yet, so the label id is resolved only once.
        if (appLabelResId == -1) {
            appLabelResId = AppColorResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website624970_activity_title);

        // The sync manager must exist before getInstance is called in onResume, onPause and
        // onPageFinished, so it is created here, before any of those run.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeoChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ExternalLinkClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Puts web database files under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content and third-party-cookie calls exist only from API 21, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved here: the URL and MIME type go to whatever app handles
        // ACTION_VIEW. If none exists, the URL opens in a browser, and if that also fails, a toast
        // is shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException err) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String urlToLoad = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent, which the check below treats the
            // same as an empty string.
            urlToLoad = intent.getStringExtra("com.mivorio.dev603083.app839623.NAVIGATION_PAGE");
        }

        if (urlToLoad != null && !urlToLoad.equals("")) {
            urlToLoad = "file:///android_asset/Website624970" + urlToLoad;
            webView.loadUrl(urlToLoad);
        }
        else if (savedInstanceState != null) {
            // Restores the back/forward list that onSaveInstanceState stored, so the user comes
            // back to the same page after recreation.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website624970_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // If a page started loading before the menu existed, the indicator is shown at once so it
        // matches the loading flag.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is destroyed after super.onDestroy, and only if a render-process crash has not
        // already destroyed it.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the page history first and is consumed; the default back behaviour
        // runs only when there is no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Prefer loading the last started URL again over a plain reload
                if (lastLoadedUrl != null) {
                    webView.loadUrl(lastLoadedUrl);
                }
                else {
                    webView.reload();
                }
            }

            // The selection is consumed even when the view is gone, so nothing else handles the
            // refresh item.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the view through reflection, stops cookie syncing and clears resumed, so error
        // dialogs are not shown while the screen is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is handled here; anything else goes to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = false;

            // An empty result array, as after an interrupted request, counts as denied. Each
            // result is ANDed in, so {GRANTED, DENIED} gives false and {GRANTED, GRANTED} gives
            // true.
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults) {
                    allowed = allowed && (result == PackageManager.PERMISSION_GRANTED);
                }
            }

            // The third argument, retain=false, means the WebView will prompt again for this
            // origin next time instead of remembering the answer.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the view through reflection, restarts cookie syncing and allows
        // error dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the page history so that onCreate can restoreState when no page extra is
            // supplied.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles page lifecycle events for the activity and decides, by URL scheme, whether the
     * WebView loads a link itself or hands it to another app.
     */
    final class ExternalLinkClient extends WebViewClient {

        /**
         * Last URL routed through handleUrlScheme or its intent helpers; unlike lastLoadedUrl, it
         * may hold non-web schemes. It is read when navigation reaches about:blank.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the indicator and flushes cookies to storage
            // after each finished page.
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // about:blank is loaded by showRetryDialog after a failure; clearing history then
            // means canGoBack in onKeyDown does not step back onto the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that refresh and retry still target the real page, not the
            // placeholder.
            if (!url.equals("about:blank")) {
                lastLoadedUrl = url;
            }
            
            loading = true;
            showRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView webView,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            // The older callback reports main-frame failures; both versions pass the failing URL
            // to showRetryDialog.
            showRetryDialog(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView,
                                    WebResourceRequest request,
                                    WebResourceError error) {
            error.getErrorCode();

            // The newer callback also fires for sub-resources; showRetryDialog ignores any URL
            // that is not lastLoadedUrl, so only main-page failures react.
            showRetryDialog(webView, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app handled the renderer loss, so the app
            // process is not killed. The destroyed view is nulled so that the rest of the
            // activity's null checks skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            return super.shouldInterceptRequest(view, url);
        }

        // Override page loading and open external pages in a browser
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked by returning true; any other URL goes
            // through the scheme routing.
            if (url != null && !url.equals("")) {
                return handleUrlScheme(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // The API 24 variant routes the request URI through the same logic.
            return handleUrlScheme(view, request.getUrl());
        }

        private void showRetryDialog(final WebView webView, final String url) {
            // For the current page only: the view switches to about:blank, and the dialog is built
            // only while the activity is resumed and not finishing. That way no dialog is attached
            // to a screen that is closing or hidden.
            if (lastLoadedUrl != null && lastLoadedUrl.equals(url)) {
                webView.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Website624970.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // onPageStarted does not record about:blank, so this still holds the
                            // failed page's URL after the blank switch.
                            if (lastLoadedUrl != null) {
                                webView.loadUrl(lastLoadedUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself, either because it was handed
         * off or blocked, and false to let it load. The checks run in order: custom scheme, tel,
         * sms, mailto, geo, market and vnd.youtube, then external-link mode, the webkit asset URL,
         * about:blank and finally the default.
         */
        private boolean handleUrlScheme(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Custom-scheme links are opened inside the app; a failure only shows a toast, and the
            // WebView never loads them.
            if (UriChecker.isCustomSchemeUri(uri)) {
                if (!IntentHelper.openInternalLink(Website624970.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL fills in the dialer without placing the call. The number is
                // normalised before conversion.
                openActionUri(Intent.ACTION_DIAL, IntentFactory.convertUri(UriChecker.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.convertUri(uri, 5432);
                openWithIntent(smsUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                openActionUri(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                openActionUri(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                openActionUri(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                openActionUri(Intent.ACTION_VIEW, IntentFactory.convertUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external-link mode, URIs that UriChecker says belong in the WebView load there.
            // All others are converted and handed to a browser, and true is returned even when no
            // browser is found.
            if (handleExternalLinks) {
                Uri uriToOpen = null;
                String uriToOpenStr = null;

                try {
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    uriToOpen = IntentFactory.toExternalUri(uri);
                    uriToOpenStr = uriToOpen.toString();

                    // Open external (non-web) pages in a browser
                    try {
                        IntentHelper.openInBrowser(view.getContext(), uriToOpenStr);
                    }
                    catch (final ActivityNotFoundException err) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // NOTE: We've handled the URL for the webview so mark it's done from
                    // NOTE: the webview viewpoint
                    lastUrl = uriToOpenStr;
                    return true;
                }
                catch (final Exception err) {
                    // On an exception, the toast shows the shortened original URI, the converted
                    // URI or the original URI, in that order of preference. Only the converted-URI
                    // case returns here; the other two fall through to the generic handling below.
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecker.shortenForDisplay(UriChecker.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    }
                    else if (uriToOpen != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uriToOpen)),
                                Toast.LENGTH_SHORT).show();

                        // NOTE: Mark we've handled the URL for the webview...
                        lastUrl = uriToOpenStr;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                // NOTE: Mark all failures in a generic fashion
                lastUrl = uri.toString();
                return true;
            }

            // This asset URL loads in the view without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // Returning true keeps the blank page from loading; the previous URL is dispatched or
            // loaded instead.
            if ("about:blank".equalsIgnoreCase(url)) {
                final Uri lastUri = Uri.parse(lastUrl);

                boolean directSchemeFound = false;
                if (lastUri != null) {
                    final String lastUriScheme = lastUri.getScheme();
                    // These are the schemes handled by the earlier branches, plus one custom
                    // scheme name; a match is routed again through handleUrlScheme rather than
                    // loaded as a page.
                    directSchemeFound = ("mivorio".equals(lastUriScheme) ||
                                                 "tel".equals(lastUriScheme) ||
                                                 "mailto".equals(lastUriScheme) ||
                                                 "geo".equals(lastUriScheme) ||
                                                 "market".equals(lastUriScheme) ||
                                                 "vnd.youtube".equals(lastUriScheme) ||
                                                 "sms".equals(lastUriScheme) ||
                                                 "smsto".equals(lastUriScheme));
                }

                // NOTE: On a blank page go back to the last URL: special schemes are
                // NOTE: handled again, anything else is loaded in the web view
                if (directSchemeFound) {
                    handleUrlScheme(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Ordinary URLs are recorded and left to the WebView to load.
            lastUrl = url;
            return false;
        }

        /**
         * lastUrl is recorded before the attempt, so a later about:blank can route the URI again
         * even if starting the activity fails. A message id of 0 suppresses the toast, and the
         * callers here ignore the return value.
         */
        private boolean openActionUri(final String action, final Uri uri, final int badUrlMsgId) {
            lastUrl = uri.toString();

            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (final Exception err) {
                if (badUrlMsgId != 0) {
                    Toast.makeText(getApplicationContext(), badUrlMsgId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Like openActionUri, but the intent comes from IntentHelper.createSmsIntent, which also
         * receives the original sms or smsto scheme.
         */
        private boolean openWithIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();

            try {
                final Intent i = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(i);
                return true;
            }
            catch (final Exception err) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Grants web storage quota and answers page geolocation requests, checking and requesting the
     * Android location permissions when needed.
     */
    final class GeoChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted at twice the page's estimate, so an estimated 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied at once. When both permissions are
            // already granted, the origin is allowed without being remembered. Otherwise the
            // callback is parked and permission is requested, after a rationale dialog if the
            // system asks for one, and the answer arrives in onRequestPermissionsResult.
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Website624970.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(Website624970.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website624970.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website624970.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the real permission request. Cancel, or dismissing the
                                // dialog, denies the origin right away without asking the system.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Website624970.this, locationPermissions, 1);
                                }
                                else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        String message = getString(R.string.location_permission_request);

                        (new AlertDialog.Builder(Website624970.this))
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website624970.this, locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
