/*
 * Hosts a single in-app web page and decides what each link does: most pages load inside the
 * WebView, while phone, SMS, mail, map, store, video and app-internal links go to other
 * activities. onCreate configures the WebView, attaches the chrome client, the page client and a
 * download handler, and then picks the first page from an intent extra, saved state or a string
 * resource. The page client records currentUrl and lastUrl as pages start and links are handled;
 * the refresh item, the error dialog and the about:blank handling all read those fields back. A
 * geolocation prompt from a page is parked in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it, and onPause and onResume keep the WebView, cookie syncing
 * and the resumed flag in step with the activity.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website624972 extends MivorioActivity
{
    int appLabelResId = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website624972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    WebView webView;

    /**
     * Both location permissions are requested together, and a request succeeds only if every entry
     * comes back granted.
     */
    private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Set by onResume and cleared by onPause; handleMainFrameError reads it so the error dialog
     * only appears while the activity is in the foreground.
     */
    private boolean resumed;

    /**
     * The last non-blank URL that started loading; refresh and the error dialog's Retry reload it,
     * because after an error the WebView itself is showing about:blank.
     */
    private String currentUrl;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 marks the label id as not yet fetched.
        if (appLabelResId ==-1)
            appLabelResId = AppColorResolver.resolve(this);

        setToolbarTitle(R.string.Website624972_activity_title);

        // Creates the cookie sync singleton before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClientImpl());

        // The page's geolocation prompts are also gated on geolocationEnabled in ChromeClientImpl,
        // so this setting and that check must agree.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new WebViewClientImpl());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // These four settings follow zoomEnabled, and the on-screen zoom buttons stay hidden, so
        // zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Hand the download to an app that can view the content
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    try
                    {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException noBrowser)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra may return null, so the check below tests for null as well as the empty
        // string.
        String pageName = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            pageName = startingIntent.getStringExtra("com.mivorio.dev603083.app839623.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals(""))
        {
            String pageUrl = "file:///android_asset/Website624972" + pageName;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website624972_webview_content));
        }
		LinearLayout anchor = findViewById(R.id.contentAdLayout);
		// Puts a content ad into the layout under the page.
		AdLoader.loadContentAd(this, anchor, AdFormats.AdPosition.CONTENT);
	}

    /**
     * Held so the page client can expand or collapse the refresh item as pages start and finish;
     * it is null until the menu is created.
     */
    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // The menu may be built after a page has already started loading, so the loading state is
        // applied here too.
        if (pageLoading)
            showRefreshLoading();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

    	LinearLayout anchor = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, anchor, AdFormats.AdPosition.CONTENT);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Loads currentUrl again rather than calling reload(), because after a load error
                // the WebView holds about:blank. reload() is used only when no page has started
                // yet. After onRenderProcessGone has set webView to null, the button does nothing.
                if (webView!=null)
                {
                    if (currentUrl !=null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh action view to show that a page is loading. It does nothing until
     * onCreateOptionsMenu has stored the item.
     */
    protected final void showRefreshLoading()
    {
        if (refreshItem != null)
        {
        	MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Set by onPageStarted and cleared by onPageFinished; it lets a menu created mid-load start in
     * the loading state.
     */
    private boolean pageLoading = false;

    final class ChromeClientImpl extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so a page that estimates 5 MB is allowed 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                if (ContextCompat.checkSelfPermission(Website624972.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                      ContextCompat.checkSelfPermission(Website624972.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website624972.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website624972.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        final String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website624972.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale answers the page at once.
                                        // Without this call the parked callback would never be
                                        // answered, because no permission request is made.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website624972.this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .setOnCancelListener(cancelListener).create().show();

                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Website624972.this, locationPermissions, 1);
                    }
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 1 && pendingGeoCallback!=null && pendingGeoOrigin!=null)
        {
            boolean granted = false;

            // An empty result array, as after an interrupted request, counts as denied. Otherwise
            // every entry must be PERMISSION_GRANTED.
            if (grantResults.length>0)
            {
                granted = true;
                for(int grantResult : grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through the WebView's own history. It only reaches the activity's
        // default handling when there is no earlier page or the WebView has been destroyed.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts at -1.
     */
    private int pendingRequest = -1;

    /**
     * When true, sms and smsto links fall through to the external-opening branch of
     * handleUrlScheme instead of the SMS branch, and web links may be opened outside the WebView.
     */
    private boolean openExternally = false;
    private boolean geolocationEnabled = false;

    /**
     * Read once in onCreate; changing it later has no effect on the WebView's settings.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current WebView; it
     * does nothing if the WebView is null.
     */
    private void callWebViewMethod(String name)
    {
        if (webView != null)
        {
            // Invoked reflectively; a missing or failing method is ignored
            try
            {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            }
            catch (NoSuchMethodException e) { }
            catch (IllegalAccessException e) { }
            catch (InvocationTargetException e) { }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Pauses the WebView and stops cookie syncing before the activity is marked as no longer
        // resumed.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The state written here is restored in onCreate, but only when the intent carries no page
        // extra.
        if (webView!=null)
            webView.saveState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the WebView's resources; onRenderProcessGone may already have destroyed it and
        // set the field to null.
        if (webView!=null)
            webView.destroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Routes navigation through handleUrlScheme and tracks page start, finish and errors. It
     * shares currentUrl, pageLoading, refreshItem and resumed with the activity.
     */
    final class WebViewClientImpl extends WebViewClient
    {
        /**
         * The last URL this client handled or handed off. The about:blank branch uses it to redo
         * the previous action or reload the previous page.
         */
        String lastUrl = "";

        /**
         * The request-based overload is used on newer platforms and the string-based one on older
         * ones; both go through handleUrlScheme, so link handling is the same on either path.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();

            return handleUrlScheme(view, uri);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is blocked by returning true, so the WebView does not navigate.
            // lastUrl takes that value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrlScheme(view, uri);
        }

        /**
         * Returns true when the link has been dealt with here and the WebView must not load it,
         * and false to let the WebView load it. The checks run in a fixed order: app-internal
         * link, then tel, sms and smsto unless openExternally is set, then mailto, geo, market and
         * vnd.youtube, then external opening, and finally the special blank pages. A custom-scheme
         * link is therefore never opened externally.
         */
        private boolean handleUrlScheme(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();

            String uriString = uri.toString();

            // If the internal link cannot be opened, a toast names the URI. In either case the
            // WebView does not load it.
            if (UriChecker.isCustomSchemeUri(uri))
            {
                //
                // App link
                //

                if (!IntentHelper.openInternalLink(Website624972.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;

            }
            else if ("tel".equals(scheme))
            {
                //
                // Phone
                //
                Uri phoneUri = IntentFactory.convertUri(UriChecker.normalizePhoneUri(uri), 5432);
                // Uses ACTION_DIAL, so the dialer opens with the number filled in and the user
                // still has to place the call.
                startActivityWithFallback(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                //
                // SMS
                //
                Uri smsUri = IntentFactory.convertUri(uri, 5432);
                launchIntentForUri(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                //
                // Mailto
                //
                Uri mailUri = IntentFactory.convertUri(uri, 5418);
                startActivityWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                //
                // Map location
                //
                Uri geoUri = IntentFactory.convertUri(uri, 5418);
                startActivityWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                //
                // Android Market
                //
                Uri marketUri = IntentFactory.convertUri(uri, 5432);
                startActivityWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                //
                // YouTube
                //
                Uri youtubeUri = IntentFactory.convertUri(uri, 5383);
                startActivityWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally)
            {
                Uri externalUri = null;
                String externalUrl = null;
                try
                {
                    //
                    // See if we really need to handle this
                    //
                    if (UriChecker.shouldLoadInWebView(uri))
                    {
                        // It seems not, so just return
                        lastUrl = uriString;
                        return false;
                    }

                    //
                    // Open outside of the WebView
                    //
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try
                    {
                        IntentHelper.openInBrowser(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                }
                catch (Exception ex)
                {
                    if (UriChecker.shouldLoadInWebView(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.shortenForDisplay(UriChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }
                    else if (externalUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }
                }
            }
            else if ("file:///android_asset/webkit/".equals(uriString))
            {
                // Ignore
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString))
            {
                boolean reloaded = false;

                // Uri.parse gives a non-null Uri for a string, so in practice the outcome turns on
                // the scheme test below.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri!=null)
                {
                    String lastUriScheme = lastUri.getScheme();
                    // Check if previous/last scheme was handled/intercepted by any of the known schemes
                    if ("mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme))
                    {
                        // Yes, so reprocess last URL
                        reloaded = true;
                    }
                }

                if (reloaded)
                    handleUrlScheme(view, lastUri);
                else
                {
                    // Otherwise, load the last page
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else
            {
                // Any other URL is recorded in lastUrl and loaded by the WebView as usual.
                lastUrl=uriString;

                // Continue with normal processing...
                return false;
            }
        }

        /**
         * Records the URI in lastUrl before trying to launch it, so the about:blank handling can
         * see it even when no SMS app is found.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Sets lastUrl before starting the activity. A failMessage of 0 means a failure is silent;
         * otherwise the message is shown as a toast.
         */
        private boolean startActivityWithFallback(String action, Uri uri, int failMessage)
        {
            lastUrl = uri.toString();

            try
            {
                Intent baseIntent = new Intent(action, uri);
                startActivity(baseIntent);
                return true;
            }
            catch (Exception ex)
            {
                if (failMessage != 0)
                    Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Ends the loading state, collapses the refresh indicator and syncs cookies to storage.
         * When the blank page shown after an error finishes, the back history is cleared, so Back
         * does not return to the blank page or to the page that failed.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;

            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is never stored in currentUrl, so after an error currentUrl still holds
            // the page that failed; Retry and refresh need that URL.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }

            pageLoading = true;

            showRefreshLoading();
        }

        /**
         * Both error callbacks go to handleMainFrameError with the failing URL, so the older and
         * newer platforms react the same way.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
            handleMainFrameError(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();

            handleMainFrameError(webView, request.getUrl().toString());
        }

        /**
         * Only a failure of the page in currentUrl counts. For example, if an image on that page
         * fails to load, its URL differs from currentUrl and the error is ignored. On a match, the
         * page is replaced with about:blank, and a Retry/Cancel dialog is shown, but only while
         * the activity is resumed and not finishing.
         */
        private void handleMainFrameError(WebView webView, String failingUrl)
        {
            if (currentUrl !=null && currentUrl.equals(failingUrl))
            {
                // Stop the page from loading
                webView.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website624972.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // This webView is the method parameter, not the activity field, so
                            // Retry reloads in the WebView that reported the error.
                            if (currentUrl !=null)
                                webView.loadUrl(currentUrl);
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

                    builder.create().show();
                }
            }
        }

        /**
         * Returning true tells the platform the app has dealt with the lost renderer, so the app
         * process is not killed with it. The activity's WebView is destroyed and its field set to
         * null, and the null checks elsewhere then skip it.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }
    }

    /**
     * Holds the one geolocation prompt waiting for a permission result; a new prompt replaces any
     * earlier one that has not been answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


}
