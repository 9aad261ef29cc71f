/*
 * Shows one WebView screen that loads either a bundled asset page named by an intent extra or a
 * configured URL, sends special link schemes to outside apps, answers geolocation prompts through
 * runtime permissions, and offers a retry dialog when the main page fails. onCreate configures the
 * WebView and attaches ChromeClient and PageClient. PageClient's page start and finish callbacks
 * drive the loading flag and the refresh action view. Both URL override overloads go through
 * overrideUrl, which records lastUrl so that a later about:blank load can resend or reload it. A
 * geolocation prompt is held in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * it with request code 1.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website624973 extends MivorioActivity {
	/**
	 * Both permissions are always requested as one pair, so onRequestPermissionsResult treats the
	 * result as a single grant or denial.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	MenuItem refreshItem;
	WebView webView;
	int appLabelResId = -1;
	/**
	 * Holds the last non-blank URL whose load started; refresh and Retry reload it, and
	 * showConnectionError reacts only to failures of this URL.
	 */
	private String currentUrl;
	private int pendingCode = -1;
	/**
	 * Set to true in onResume and to false in onPause; the connection error dialog is shown only
	 * while this is true.
	 */
	private boolean resumed;
	/**
	 * With its false initializer, sms and smsto links take the SMS branch of overrideUrl and the
	 * generic outside-app branch is skipped.
	 */
	private boolean externalSchemeHandling = false;
	/**
	 * Tracks page start and finish, so that a menu created in the middle of a load can restart the
	 * refresh animation.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and prompt handling; while it is
	 * false, every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin, this holds a pending WebView prompt while a permission request or
	 * rationale dialog is open, so that a later callback can answer the same origin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();

	/**
	 * Handles WebView requests for storage quota and for geolocation permission.
	 */
	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate, so an estimate of 5 MB yields a 10 MB quota and leaves
			// room before the next request.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is disabled, control falls through to the denial at the end.
			if (geolocationEnabled) {
				int fineLocationPermissionCheck = ContextCompat.checkSelfPermission(Website624973.this,
						Manifest.permission.ACCESS_FINE_LOCATION);
				int coarseLocationPermissionCheck = ContextCompat.checkSelfPermission(Website624973.this,
						Manifest.permission.ACCESS_COARSE_LOCATION);

				// If either permission is missing, the prompt is answered later by a dialog button
				// or by onRequestPermissionsResult, not here.
				if (fineLocationPermissionCheck != PackageManager.PERMISSION_GRANTED ||
						coarseLocationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
					geoCallback = callback;
					geoOrigin = origin;
					// Explains the request first when the system reports that the user declined it
					// before; otherwise it asks directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website624973.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website624973.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogActionListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the value that
										// onRequestPermissionsResult matches.
										ActivityCompat.requestPermissions(Website624973.this,
												locationPermissions,
												1);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										// A Cancel press or a dismissed dialog denies the prompt,
										// so the page is not left waiting for an answer.
										geoCallback.invoke(geoOrigin, false, false);
										return;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Website624973.this);
						dlgBuilder.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogActionListener)
								.setNegativeButton(android.R.string.cancel, dialogActionListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						ActivityCompat.requestPermissions(Website624973.this, locationPermissions, 1);
					}
					return;
				} else {
					// Both permissions are already granted, so the request is allowed at once; the
					// false retain flag stops the WebView from remembering the decision for the
					// origin.
					callback.invoke(origin, true, false);
					return;
				}
			}
			// Reached only when geolocation is disabled.
			callback.invoke(origin, false, false);
		}
	}

	/**
	 * Tracks page loading, handles load errors, and decides which links the WebView loads and
	 * which are handed to other apps.
	 */
	final class PageClient extends WebViewClient {
		/**
		 * Holds the last link this client routed; the about:blank branch of overrideUrl uses it to
		 * resend a special link or to reload the page.
		 */
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
			// The WebView cannot be used after its renderer dies, so it is destroyed and the field
			// set to null, which the null checks elsewhere then skip; returning true tells the
			// system the app handled the crash.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Stops the refresh animation, saves cookies, and clears history after a blank page so
			// that Back does not return to it.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps Retry and refresh pointed at the real page after an error
			// replaces it with a blank one.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			startRefreshAnimation();
		}

		/**
		 * Sets lastUrl before trying, so the link can be resent later; any exception shows the
		 * toast if the message id is non-zero. Callers ignore the result and still report the link
		 * as handled.
		 */
		private boolean startActionIntent(final String action, final Uri uri, final int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception uriExc) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Builds the SMS intent from the URI and its original scheme; when it fails, a fixed toast
		 * is shown.
		 */
		private boolean openIntentForUri(final Uri uri, final String scheme) {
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

		private void showConnectionError(final WebView view, final String url) {
			// Only a failure of the main page URL blanks the screen, so failed images or scripts
			// leave the page as it is.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// The dialog is skipped when the activity is paused or finishing, so it never
				// appears over a screen that is not in front.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website624973.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Loading the blank page does not change currentUrl, so Retry reloads
							// the page that failed.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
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

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Both error overloads call the same handler, so old and new WebView callbacks behave
			// alike.
			showConnectionError(view, request.getUrl().toString());
		}

		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		/**
		 * Returns true when the app handled the link and the WebView must not load it, or false to
		 * let the WebView load it. The branch order matters: custom-scheme links are checked
		 * first, and sms and smsto are only caught here while external handling is off. For
		 * example, tel:123 becomes a dial intent, and lastUrl becomes the converted URI.
		 */
		private boolean overrideUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriChecker.isCustomSchemeUri(uri)) {
				if (!IntentHelper.openInternalLink(Website624973.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening fails, so a later about:blank load resends this link.
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String number = UriChecker.getPhoneNumber(uri);
				Uri newUri = IntentFactory.uriFromString(number, 5432);
				// Its false result is ignored, because the toast already told the user and the
				// WebView still must not load a tel link.
				startActionIntent(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
				return true;
			} else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri newUri = IntentFactory.convertUri(uri, 5432);
				openIntentForUri(newUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri newUri = IntentFactory.convertUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri newUri = IntentFactory.convertUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri newUri = IntentFactory.convertUri(uri, 5432);
				startActionIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri newUri = IntentFactory.convertUri(uri, 5383);
				startActionIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (externalSchemeHandling) {
				// Links that should not stay in the WebView are handed to an outside app
				Uri newUri = null;
				String newUrl = null;
				try {
					if (UriChecker.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					newUri = IntentFactory.toExternalUri(uri);
					newUrl = newUri.toString();
					try {
						try {
							IntentHelper.openInBrowser(view.getContext(), newUrl);
						} catch (ActivityNotFoundException noBrowser) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = newUrl;
						return true;
					} catch (Exception ignored) {
					}
				} catch (Exception exc) {
				}
				// Picks the URI shown in the failure toast: the original one, the converted one,
				// or the original one again when conversion failed.
				if (UriChecker.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.shortenForDisplay(UriChecker.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Re-dispatch the last special link, or reload the last page
				boolean resend = false;
				boolean hooked = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					resend = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
					if (resend) {
						hooked = true;
						overrideUrl(view, lastUri);
					}
				}
				if (!hooked)
					view.loadUrl(lastUrl);
				return true;
			}
			// Ordinary web links load in the WebView and are recorded as the last link.
			lastUrl = url;
			return false;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return overrideUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed and never loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return overrideUrl(view, Uri.parse(url));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website624973_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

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
		// Reachability of the parent screen is decided by the shared helper with a fixed style
		// key.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The label id is resolved only once, while appLabelResId still holds its -1 default.
		if (appLabelResId == -1)
			appLabelResId = AppColorResolver.resolve(this);
		setToolbarTitle(R.string.Website624973_activity_title);
		// The sync manager must exist before getInstance is called in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		// Both clients are attached before any load, so the first page already gets error handling
		// and link routing.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps web databases under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// All zoom and viewport settings follow zoomEnabled together, so pinch zoom and the
		// overview layout switch on or off as one.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom stays available.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads open in an app that handles the MIME type; if none exists, the browser opens
		// the URL, and if that also fails a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException exc) {
					try {
						IntentHelper.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String pageId = "";
		Intent thisIntent = getIntent();
		if (thisIntent != null) {
			pageId = thisIntent.getStringExtra("com.mivorio.dev603083.app839623.NAVIGATION_PAGE");
		}
		if (pageId != null && !pageId.equals("")) {
			String url = "file:///android_asset/Website624973" + pageId;
			webView.loadUrl(url);
		} else {
			// Saved WebView state is restored only when no page extra was given; otherwise the
			// extra wins.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website624973_webview_content));
			}
		}
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(Website624973.this, adLayout, AdFormats.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so that page callbacks can expand or collapse the item; onPageStarted may run
		// before the menu exists.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected final void startRefreshAnimation() {
		// The expanded action view serves as the loading indicator until onPageFinished collapses
		// it.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(Website624973.this, adLayout, AdFormats.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through WebView history first and leaves the screen only when no earlier page
		// remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a load error the WebView shows about:blank, so reloading currentUrl
					// restores the real page where reload would not.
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
	 * Calls a public no-argument WebView method by name and ignores any failure to find or call
	 * it.
	 */
	private void invokeWebViewMethod(final String name) {
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie sync stops while paused and starts again in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// The request counts as granted only when results exist and every one is granted; an
			// empty result, as when the request is cancelled, means denial.
			boolean allGranted = false;
			if (grantResults.length > 0) {
				allGranted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, allGranted, false);
			// Clearing the stored prompt stops a later unrelated result from answering it a second
			// time.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// The saved WebView state is read back by restoreState in onCreate.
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
