/*
 * Shows web content in a WebView: onCreate sets up the view, picks a start page and loads a
 * content ad, while lifecycle callbacks pause and resume the view and its cookie syncing.
 * WebPageClient tracks the page being loaded in currentUrl and the last routed address in lastUrl.
 * Its handleUrl sends non-web schemes to other apps through intents and lets ordinary pages load
 * in place. On a load error for the current page it shows about:blank and offers a retry dialog
 * that reloads currentUrl. WebChromeHandler answers storage quota requests and location prompts,
 * parking the prompt's callback in fields that onRequestPermissionsResult later answers.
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

public class Website624975 extends MivorioActivity {

	/**
	 * Assigned in onCreate and set back to null by onRenderProcessGone, which is why nearly every
	 * later use checks it for null first.
	 */
	WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so animateRefresh and onPageFinished both guard against
     * it.
     */
    MenuItem refreshItem;
    int appLabelResId = -1;

    private int pendingCode = -1;

    /**
     * True between onResume and onPause; handleLoadError shows its retry dialog only while this is
     * true.
     */
    private boolean resumed;
    /**
     * While false, sms and smsto links go through launchIntent. While true, those links skip that
     * branch and reach the catch-all branch in handleUrl, which either loads the URI in place or
     * opens it in a browser.
     */
    private boolean customSchemesEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can restart the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handler; while it
     * is false, every location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five zoom and viewport settings in onCreate, so they stay consistent with
     * each other.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a pending location prompt while the runtime permission request is in progress;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, the same code
     * onRequestPermissionsResult checks for.
     */
    private static String [] locationPermissions = new String [] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static MivorioActivity.NavigationChecker helper = new MivorioActivity.NavigationChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // appLabelResId is resolved only while it still holds the -1 default.
        if (appLabelResId == -1) {
            appLabelResId = AppColorResolver.resolve(this);
        }

        setToolbarTitle(R.string.Website624975_activity_title);

        // The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
        // call getInstance(), which fails if createInstance was never called.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so each installed package keeps its
        // own web database directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance are only available from API 21,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available through the built-in controls while the on-screen zoom
        // buttons are kept hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first offered to any app that can view the URL with its MIME type. If no
        // app matches, the URL is opened in a browser, and if that also fails a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException noBrowser) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String pageUrl = "";

        Intent intent = getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("com.mivorio.dev603083.app839623.NAVIGATION_PAGE");
        }
        if (pageUrl == null || pageUrl.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Website624975_webview_content));
            }
        }
        else {
            pageUrl = "file:///android_asset/" + "Website624975" + pageUrl;
            webView.loadUrl(pageUrl);
        }

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdFormats.AdPosition.CONTENT);
    }

    /**
     * The menu can be created after a page has already started loading, so the refresh item is
     * expanded here if a load is still running.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            animateRefresh();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website624975_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdFormats.AdPosition.CONTENT);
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
    protected boolean isParentReachable() {
        // The check is delegated to the shared static helper, using the "material" key.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Destroying the WebView frees its resources; the null check covers the case where
     * onRenderProcessGone has already destroyed it.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

    /**
     * The WebView is paused and cookie syncing stopped after the superclass call, and resumed is
     * cleared so load errors from here on do not raise a dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        invokeWebMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

	@Override
	public void onResume() {
		super.onResume();
        invokeWebMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection. A
     * missing method, an access failure or an exception thrown by the method is silently ignored,
     * and nothing happens while webView is null.
     */
    private void invokeWebMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	/**
	 * Saving the WebView's history here lets onCreate restore it when the activity is recreated
	 * without a page extra.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

    /**
     * Refresh loads currentUrl instead of calling reload(). After an error the WebView shows
     * about:blank, and currentUrl still holds the page that failed, so this retries that page
     * instead of reloading the blank one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Reload the current page
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expanding the action view shows the refresh animation; onPageFinished collapses it again.
     */
    protected final void animateRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * The most recent URL passed to onPageStarted, excluding about:blank. It is used by refresh,
     * by the error filter and by the retry button.
     */
    private String currentUrl;

    final class WebPageClient extends WebViewClient {

        /**
         * The last address routed by handleUrl or the launch helpers, including ones sent to other
         * apps. The about:blank branch of handleUrl replays it.
         */
        String lastUrl = "";

        public WebPageClient() {

        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the failed page after
            // handleLoadError swaps in the blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            animateRefresh();
		}

		@Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after each finished page so they persist.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page stops the back key from stepping into the error
            // placeholder, though it also drops every earlier history entry.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
		}

        /**
         * Ignores errors whose URL differs from currentUrl, such as a failed image on a page that
         * loaded fine. For the current page it shows about:blank, and it builds the retry dialog
         * only while the activity is resumed and not finishing. Retry reloads currentUrl, which
         * still names the failed page.
         */
        private void handleLoadError(final WebView view, final String failingUrl) {

            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                // Only handle errors for the page currently being loaded
                return;
            }

            view.loadUrl("about:blank");
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Website624975.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked retry
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Both onReceivedError overloads reduce their arguments to a failing URL string and pass
         * it to handleLoadError.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * Destroys the WebView and clears the field so later callbacks see null. Returning true
         * tells the system the app has handled the crashed renderer, so the app process itself is
         * not killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * A null or empty URL is swallowed: it is recorded in lastUrl and the method returns true,
         * so the WebView does not navigate.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        /**
         * Returns true when the URI was handled here and false to let the WebView load it. The
         * checks run in a fixed order: custom scheme, tel, sms and smsto (only while
         * customSchemesEnabled is false), mailto, geo, market, vnd.youtube, then the
         * customSchemesEnabled catch-all, the webkit asset URL, about:blank, and finally ordinary
         * pages. For example, "tel:123" opens the dialer and returns true, and an https page with
         * custom schemes off is recorded in lastUrl and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            final String scheme = uri.getScheme();
            final String uriString = uri.toString();

            // Custom-scheme URIs are always consumed, even when opening them fails; in that case
            // the user sees a toast naming the URI.
            if (UriChecker.isCustomSchemeUri(uri)) {
                if (!IntentHelper.openInternalLink(Website624975.this, uri)) {
                    String toastMsg = getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Phone URIs are normalised before conversion and opened with ACTION_DIAL, which shows
            // the number without placing the call.
            if ("tel".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_DIAL,
                        IntentFactory.convertUri(UriChecker.normalizePhoneUri(uri), 5432),
                        R.string.dialer_not_available
                );
                return true;
            } else if (!customSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.convertUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.convertUri(uri, 5418),
                        R.string.no_email_clients_configured
                );
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.convertUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location
                );
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.convertUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link
                );
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.convertUri(uri, 5383),
                        R.string.no_app_found_to_open_url
                );
                return true;
            } else if (customSchemesEnabled) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();

                    try {
                        IntentHelper.openInBrowser(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    String toastMsg;
                    if (UriChecker.shouldLoadInWebView(uri)) {
                        toastMsg = getString(R.string.failed_to_open_url, UriChecker.shortenForDisplay(UriChecker.toDisplayString(uri)));
                    }
                    else if (newUri != null) {
                        toastMsg = getString(R.string.failed_to_open_url, UriChecker.toDisplayString(newUri));
                        Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    } else {
                        toastMsg = getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri));
                    }
                    Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                }

                return true;
            }
            else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handleUrl(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                // An ordinary page is recorded and handed back to the WebView by returning false
                // below.
                lastUrl = uriString;
            }

            return false;
        }

        /**
         * Records the URI in lastUrl before trying to launch, so the about:blank branch can replay
         * it even if the launch fails. Any exception shows the fallback toast unless the message
         * id is 0. Callers ignore the returned result and always report the link as handled.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Same pattern as launchIntentWithFallback, but the intent is built by createSmsIntent
         * from the URI and its scheme, and failure always shows the generic toast.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Every request is passed through unchanged, so the WebView fetches resources itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize*2);
        }

        /**
         * With geolocation off, the origin is denied. If both permissions are already granted, the
         * origin is allowed, and the final false means the decision is not retained. Otherwise the
         * callback and origin are stored, and either a rationale dialog is shown or the
         * permissions are requested directly under code 1.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website624975.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website624975.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Permission already granted
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website624975.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website624975.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Explain why permissions are needed
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the permission request and returns, leaving
                                // geoCallback pending for onRequestPermissionsResult. Cancel, like
                                // dismissing the dialog, denies the origin at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(Website624975.this, locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled the dialog
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled the dialog
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website624975.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler)
                                .setNegativeButton(android.R.string.cancel, buttonHandler)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // We have not yet request permission to access location so do this now
                        ActivityCompat.requestPermissions(Website624975.this, locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    };

    /**
     * Only a code-1 result with a pending prompt is handled here. The origin is allowed only if
     * every result is granted. For example, fine granted but coarse denied gives false, and an
     * empty result array from an interrupted request also counts as denied. Both fields are then
     * cleared so a later result cannot answer the same prompt twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our location permission request
        if (requestCode ==  1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = true;
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
