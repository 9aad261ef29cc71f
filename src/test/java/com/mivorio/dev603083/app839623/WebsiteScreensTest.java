/*
 * Robolectric tests for the home list and the six Website screens. They cover which page each
 * screen loads, how its WebViewClient routes links, downloads, page errors, refresh and Back, and
 * whether it saves view state. The helpers build a screen through its controller, then reach its
 * WebView and the client it set through Robolectric shadows. The next started activity is popped
 * from the shadow application. Calls to shadowOf(app).checkActivities(true) make later starts
 * throw when nothing resolves, so each test sets it only after the cases that need a recorded
 * intent.
 */
package com.mivorio.dev603083.app839623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {
  /**
   * Intent extra under which a mivorio link's path reaches the target screen.
   */
  private static final String PAGE = "com.mivorio.dev603083.app839623.NAVIGATION_PAGE";
  /**
   * Screen classes looped over by the Back and saved-state tests.
   */
  private static final Class<?>[] SCREENS = {Website624970.class, Website624972.class, Website624973.class,
      Website624975.class, Website624977.class, Website624978.class};
  /**
   * Robolectric gives each test a fresh application, so shadow settings such as checkActivities do
   * not leak between tests.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private static WebView webView(Activity activity) {
    // Each screen's layout must hold its WebView under this id; otherwise this returns null and
    // the helpers below throw.
    return activity.findViewById(R.id.webView1);
  }

  private static WebViewClient client(Activity activity) {
    // The shadow keeps the client the screen installed, so tests can call its callbacks directly
    // as if the WebView fired them.
    return shadowOf(webView(activity)).getWebViewClient();
  }

  private <T extends Activity> T open(Class<T> screen) {
    // setup() runs create through resume and visible, so the screen's first page load has already
    // happened when this returns.
    return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
  }

  /** The next activity started, as its intent (null when none). */
  private Intent started() {
    // Each call removes the intent it returns, so a second call after a single start gives null.
    return shadowOf(app).getNextStartedActivity();
  }

  /** A browser: an app that views http links of no given type. */
  private void installBrowser() {
    ComponentName browser = new ComponentName("browser", "browser.Main");
    // The filter names no MIME type, so it matches an untyped http view but not one typed
    // application/pdf.
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("http");
    // The activity must exist in the package manager before a filter can be attached to it.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
  }

  @Test
  public void homeOpensEachScreenWithItsTitleAndStartPage() throws Exception {
    // The two arrays are parallel: index i gives a screen's class name and its title.
    String[] classes = app.getResources().getStringArray(R.array.main_screen_classes);
    String[] titles = app.getResources().getStringArray(R.array.main_screen_titles);
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = home.findViewById(R.id.main_list);
    int opened = 0;
    for (int i = 0; i < classes.length; i++) {
      if (!classes[i].contains(".Website")) {
        continue;
      }
      // Clicking position i makes the home screen start that entry's activity, which is then read
      // back through started().
      list.performItemClick(null, i, i);
      Intent intent = started();
      assertEquals(classes[i], intent.getComponent().getClassName());
      // Robolectric does not launch the started activity itself, so the intent is fed to a new
      // controller.
      Activity screen = Robolectric.buildActivity(Class.forName(classes[i]).asSubclass(Activity.class), intent).setup().get();
      assertEquals(titles[i], screen.getActionBar().getTitle().toString());
      String screenName = classes[i].substring(classes[i].lastIndexOf('.') + 1);
      assertEquals("file:///android_asset/" + screenName + "/index.html", shadowOf(webView(screen)).getLastLoadedUrl());
      opened++;
    }
    // Fails if the home list gains or loses Website entries.
    assertEquals(6, opened);
  }

  @Test
  public void appLinkOpensTheNamedScreenOnItsBundledPage() throws Exception {
    Website624970 from = open(Website624970.class);
    // True means the WebView does not load the link itself. The host names the screen, and the
    // path "/page.html" travels under PAGE.
    assertTrue(client(from).shouldOverrideUrlLoading(webView(from), "mivorio://Website624972/page.html"));
    Intent intent = started();
    assertEquals(Website624972.class.getName(), intent.getComponent().getClassName());
    assertEquals("/page.html", intent.getStringExtra(PAGE));

    Website624972 to = Robolectric.buildActivity(Website624972.class, intent).setup().get();
    assertEquals("file:///android_asset/Website624972/page.html", shadowOf(webView(to)).getLastLoadedUrl());
    // Opening the asset throws IOException if the page is not bundled.
    app.getAssets().open("Website624972/page.html").close();

    // A link to a screen the app does not have only shows a toast.
    shadowOf(app).checkActivities(true);
    // The link is still claimed and nothing is started. The toast shows the decoded URL, where %20
    // became a space.
    assertTrue(client(from).shouldOverrideUrlLoading(webView(from), "mivorio://NoSuchScreen/a%20b.html"));
    assertNull(started());
    assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/a b.html"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void linksGoToTheirAppsAndWebLinksStayInTheWebView() {
    // Rows are screen, link, expected action and expected data. For "+1 (555) 010-0", spaces,
    // parentheses and dashes go, giving "+15550100". The plus is then encoded, giving
    // "tel:%2B15550100".
    Object[][] cases = {
        {Website624970.class, "tel:+1 (555) 010-0", Intent.ACTION_DIAL, "tel:%2B15550100"},
        {Website624973.class, "tel:555-0100", Intent.ACTION_DIAL, "tel:5550100"},
        {Website624972.class, "sms:5550100", Intent.ACTION_VIEW, "sms:5550100"},
        {Website624978.class, "smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100"},
        {Website624975.class, "mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
        {Website624977.class, "geo:0,0?q=London", Intent.ACTION_VIEW, "geo:0,0?q=London"},
        {Website624978.class, "market://details?id=a.b", Intent.ACTION_VIEW, "market://details?id=a.b"},
        {Website624970.class, "vnd.youtube:M7lc1UVf-VE", Intent.ACTION_VIEW, "vnd.youtube:M7lc1UVf-VE"},
    };
    for (Object[] c : cases) {
      @SuppressWarnings("unchecked")
      Activity screen = open((Class<? extends Activity>) c[0]);
      // The link doubles as the assertion message, so a failing row names itself.
      assertTrue((String) c[1], client(screen).shouldOverrideUrlLoading(webView(screen), (String) c[1]));
      Intent intent = started();
      assertEquals((String) c[1], c[2], intent.getAction());
      assertEquals((String) c[1], c[3], intent.getDataString());
    }

    Website624973 screen = open(Website624973.class);
    // A web link is left to the WebView, so nothing is started.
    assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), "https://example.com/"));
    assertNull(started());

    // No app for the link: its toast.
    shadowOf(app).checkActivities(true);
    Website624972 noApps = open(Website624972.class);
    // With checks on and no mail app, the mailto link gets its own toast, while smsto falls back
    // to the general one.
    client(noApps).shouldOverrideUrlLoading(webView(noApps), "mailto:info@example.com");
    assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    client(noApps).shouldOverrideUrlLoading(webView(noApps), "smsto:5550100");
    assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadOpensAViewerElseTheBrowser() {
    Website624975 screen = open(Website624975.class);
    String url = "http://example.com/file.pdf";
    // Arguments are url, user agent, content disposition, MIME type and length. Without checks the
    // typed viewer intent is recorded even though nothing handles it.
    shadowOf(webView(screen)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
    Intent viewer = started();
    assertEquals("application/pdf", viewer.getType());
    assertEquals(url, viewer.getDataString());

    shadowOf(app).checkActivities(true);
    // Now the typed intent finds no handler, so the screen falls back to an untyped ACTION_VIEW of
    // the URL, which the browser's filter matches.
    installBrowser();
    shadowOf(webView(screen)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
    Intent browser = started();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertNull(browser.getType());
    assertEquals(url, browser.getDataString());

    // Neither a viewer nor a browser: a toast instead of a crash.
    shadowOf(app.getPackageManager()).removeActivity(new ComponentName("browser", "browser.Main"));
    shadowOf(webView(screen)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 10);
    assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void mainPageErrorOffersRetryWhichLoadsItAgain() {
    Website624977 screen = open(Website624977.class);
    WebView view = webView(screen);
    String url = "http://example.com/news.html";
    // The started URL marks the main page, so an error for any other URL, such as the logo, raises
    // no dialog.
    client(screen).onPageStarted(view, url, null);

    // A failed image of the page is no page error.
    client(screen).onReceivedError(view, -2, "net::ERR", "http://example.com/logo.png");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    client(screen).onReceivedError(view, -2, "net::ERR", url);
    // A main-page failure blanks the view and shows the alert.
    assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The button click reaches its listener through a message on the main looper, so the looper is
    // idled before the reload is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(url, shadowOf(view).getLastLoadedUrl());
  }

  @Test
  public void refreshShowsProgressWhileThePageLoadsAgain() {
    Website624973 screen = open(Website624973.class);
    WebView view = webView(screen);
    String url = "http://example.com/news.html";
    client(screen).onPageStarted(view, url, null);
    // Loading about:blank first proves that refresh reloads the started URL, not whatever the view
    // last loaded.
    view.loadUrl("about:blank");

    assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
    assertEquals(url, shadowOf(view).getLastLoadedUrl());
    // Progress shows as the refresh item's expanded action view while a page loads and collapses
    // when it finishes.
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    client(screen).onPageStarted(view, url, null);
    assertTrue(refresh.isActionViewExpanded());
    client(screen).onPageFinished(view, url);
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void backStepsBackThroughTheHistoryThenLeaves() {
    Website624978 screen = open(Website624978.class);
    WebView view = webView(screen);
    // With history available, Back steps back once and leaves the screen open.
    shadowOf(view).setCanGoBack(true);
    assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, shadowOf(view).getGoBackInvocations());
    assertFalse(screen.isFinishing());

    // After the page renderer is gone, Back leaves each screen, which then closes.
    for (Class<?> type : SCREENS) {
      ActivityController<? extends Activity> controller =
          Robolectric.buildActivity(type.asSubclass(Activity.class), new Intent(app, type)).setup();
      Activity gone = controller.get();
      // Once the renderer is reported gone, Back must finish the screen.
      client(gone).onRenderProcessGone(webView(gone), null);
      // The framework tracks Back on key down and acts on key up, so both events are dispatched.
      gone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      gone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertTrue(type.getSimpleName(), gone.isFinishing());
      // Each screen is torn down before the next one is built.
      controller.pause().stop().destroy();
    }
  }

  @Test
  public void eachScreenSavesItsViewsWithItsPageHistory() {
    for (Class<?> type : SCREENS) {
      Bundle saved = new Bundle();
      // The framework stores the window's view state under this key from
      // super.onSaveInstanceState, so its presence shows the screen chained to it.
      Robolectric.buildActivity(type.asSubclass(Activity.class), new Intent(app, type)).setup().saveInstanceState(saved);
      assertTrue(type.getSimpleName(), saved.containsKey("android:viewHierarchyState"));
    }
  }
}
