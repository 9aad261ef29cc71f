/*
 * Drives the list screen Podcast39964 and its episode screen from the home screen against the real
 * cache, player and downloader services. A local HttpServer, reached through the JVM's http proxy
 * properties, serves a two-item feed and audio bodies. An audio body can be held after its first
 * 1000 bytes by the latch hold, so a download can be cancelled while it runs on its own worker
 * thread. runServices hands each started intent to the bound service instances or runs
 * IntentServices inline, giving each start a new startId. Context menus are opened with real long
 * presses, and asynchronous results are awaited by polling with waitFor.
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
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast39964 and its episode screen as a user reaches them from the home screen, with the feed
 * and the episodes served by a local server (the JVM's http proxy) and the app's real services.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast39964Test {
  /**
   * Nothing resolves these hosts; with the proxy properties set in setUp, requests for them reach
   * the local server.
   */
  static final String EP1 = "http://media.example.com/ep1.mp3";
  static final String EP2 = "http://media.example.com/ep2.mp3";
  /**
   * Episode 2 is listed first, so row 0 is EP2 and row 1 is EP1. The tests check row 0's length
   * "1:40" and the same value as the episode screen's total time.
   */
  static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
      + "<item><title>Episode 2</title><description>Second</description><pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate>"
      + "<itunes:duration>1:40</itunes:duration><enclosure url=\"" + EP2 + "\" type=\"audio/mpeg\"/></item>"
      + "<item><title>Episode 1</title><description>First</description><pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate>"
      + "<itunes:duration>100</itunes:duration><enclosure url=\"" + EP1 + "\" type=\"audio/mpeg\"/></item>"
      + "</channel></rss>";
  /**
   * The server sends the first 1000 bytes of this body, then waits on hold before sending the
   * rest.
   */
  static final byte[] AUDIO = new byte[20000];

  Application app;
  HttpServer server;
  /**
   * The exchange handler runs on the server's own threads, so the counter is atomic and the status
   * and latch are volatile.
   */
  final AtomicInteger feedRequests = new AtomicInteger();
  volatile int feedStatus = 200;
  AudioCacheService cache;
  AudioService player;
  FileDownloader downloader;
  /**
   * A count of 0 makes await return at once, so bodies go out whole; startHeldDownload replaces it
   * with a latch of count 1.
   */
  volatile CountDownLatch hold = new CountDownLatch(0);
  /**
   * Grows with each start handed to a service, so every start gets a distinct, increasing id.
   */
  int startId;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean feed = exchange.getRequestURI().getPath().endsWith(".xml");
      byte[] body = feed ? FEED.getBytes(StandardCharsets.UTF_8) : AUDIO;
      if (feed) {
        feedRequests.incrementAndGet();
      }
      exchange.getResponseHeaders().add("Content-Type", feed ? "application/rss+xml" : "audio/mpeg");
      // A failing feed still sends its body with status 500, so the app must reject the feed by
      // its status alone.
      exchange.sendResponseHeaders(feed ? feedStatus : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // A feed is sent whole by the first write, leaving nothing for the second; audio sends
        // 1000 bytes, flushes them so the client sees progress, then waits.
        int first = feed ? body.length : 1000;
        out.write(body, 0, first);
        out.flush();
        // Waits up to 10 s; if the latch is never counted down, the rest of the body is sent after
        // the timeout anyway.
        hold.await(10, TimeUnit.SECONDS);
        out.write(body, first, body.length - first);
      } catch (Exception e) {
        // a cancelled download closed the connection
      }
    });
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    for (String uri : new String[] {EP1, EP2}) {
      // Each episode URL is given a 100000 ms duration and a 100 ms preparation delay in the
      // shadow MediaPlayer.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(100000, 100));
    }
    // The screens bind the real services: the cache first, since the player binds it too.
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    bind(AudioCacheService.class, cache, AudioCacheService.ACTION_START);
    player = Robolectric.buildService(AudioService.class).create().get();
    // The player is registered for both actions, so a bind with either one returns this instance's
    // binder.
    bind(AudioService.class, player, AudioService.ACTION_START, AudioService.ACTION_PLAY);
  }

  @Test
  public void aDownloadEndingWhileAnotherEpisodePlaysKeepsThisOnesPosition() throws Exception {
    Podcast39964 list = openList();
    list.findViewById(R.id.play).performClick();
    runServices();
    idle(5000);
    Podcast39964_Episode episode = openEpisode(list, 1);
    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);

    shadowOf(episode).clickMenuItem(R.id.download);
    runServices();
    assertTrue(cache.hasCachedFile(EP1));
    assertEquals(30000, cache.getProgress(EP1));
  }

  @Test
  public void episodeScreenShowsTheEpisodesArtist() throws Exception {
    Podcast39964 list = openList();
    Podcast39964_PlaylistManager.getCurrentPlaylist().getItem(0).artist = "The Host";
    Podcast39964_Episode episode = openEpisode(list, 0);

    assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
    assertEquals("The Host", text(episode.getWindow().getDecorView(), R.id.artist_text));
  }

  @Test
  public void anEpisodeScreenStoppedBeforeItsServicesConnectKeepsNoBinding() throws Exception {
    openList();
    Intent intent = new Intent(app, Podcast39964_Episode.class).putExtra("TRACK_INDEX", 0);
    Robolectric.buildActivity(Podcast39964_Episode.class, intent).create().start().stop();
    idle(0);

    for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
      assertFalse(connection.getClass().getName(), connection.getClass().getName().startsWith(Podcast39964_Episode.class.getName()));
    }
  }

  @After
  public void tearDown() {
    // Releases any handler still waiting on the latch, so stopping the server does not leave a
    // response hanging for up to 10 s.
    hold.countDown();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  void bind(Class<? extends Service> type, Service service, String... actions) {
    for (String action : actions) {
      Intent intent = new Intent(action, null, app, type);
      // The component comes from the class given to the Intent constructor, so it names the
      // service the screens bind.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }
  }

  void idle(long ms) {
    // idle(0) runs only tasks that are due now; a larger value moves the main looper's clock and
    // runs what falls due in between.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Hands every service intent sent so far (and those their work sends) to the service. */
  void runServices() throws Exception {
    Intent intent;
    for (idle(0); (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (type == AudioService.class) {
        // The player finds a downloaded episode's file as the cache names it.
        for (String uri : new String[] {EP1, EP2}) {
          // A cached episode plays from a local file path, not its URL, so that path gets the same
          // 100000 ms media info before each player start.
          if (cache.hasCachedFile(uri)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(100000, 100));
          }
        }
        player.onStartCommand(intent, 0, ++startId);
      } else if (type == AudioCacheService.class) {
        cache.onStartCommand(intent, 0, ++startId);
      } else if (IntentService.class.isAssignableFrom(type)) {
        // Each other IntentService gets a fresh instance that handles the intent on the test
        // thread.
        handle(Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get(), intent);
      }
    }
  }

  /**
   * Calls the protected onHandleIntent by reflection. A failure of the call, or an exception from
   * the handler (wrapped as InvocationTargetException), fails the test as an AssertionError.
   */
  static void handle(IntentService service, Intent intent) {
    try {
      Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
      onHandleIntent.setAccessible(true);
      onHandleIntent.invoke(service, intent);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Opens Podcast39964 from the home screen and lets the playlist manager fetch the feed. */
  Podcast39964 openList() throws Exception {
    MainActivity home = Robolectric.setupActivity(MainActivity.class);
    ListView list = home.findViewById(R.id.main_list);
    // Item 2 of the home list is the entry that starts Podcast39964.
    list.performItemClick(null, 2, 2);
    Intent intent = shadowOf(home).getNextStartedActivity();
    Podcast39964 screen = Robolectric.buildActivity(Podcast39964.class, intent).setup().get();
    runServices();
    return screen;
  }

  static ViewGroup row(Activity screen, int index) {
    // The recycler's first child holds the episode rows; index selects one row.
    return (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** Long-presses the view, returns the context menu's titles and picks the one given (null: none). */
  List<String> contextMenu(View view, String choice) {
    // In Robolectric the long press shows the context menu as an AlertDialog, and its titles are
    // read from that dialog's list adapter.
    view.performLongClick();
    idle(0);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
      titles.add(dialog.getListView().getAdapter().getItem(i).toString());
    }
    if (choice != null) {
      shadowOf(dialog).clickOnItem(titles.indexOf(choice));
    }
    // Dismissing the dialog and idling make sure the next long press's dialog is the latest one.
    dialog.dismiss();
    idle(0);
    return titles;
  }

  Podcast39964_Episode openEpisode(Podcast39964 list, int index) throws Exception {
    row(list, index).performClick();
    Intent intent = shadowOf(list).getNextStartedActivity();
    // The row's position must travel to the episode screen as TRACK_INDEX.
    assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
    Podcast39964_Episode screen = Robolectric.buildActivity(Podcast39964_Episode.class, intent).setup().get();
    runServices();
    return screen;
  }

  String menu(int title) {
    return app.getString(title);
  }

  void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times, 10 ms apart, about 5 s in all. Each pass idles the main looper so
    // that posts from worker threads are handled, and the final assert fails if the condition
    // never holds.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle(0);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Runs the download that the action asks for on a worker thread, held after its first bytes. */
  Thread startHeldDownload(Runnable action) throws Exception {
    // A new latch of count 1 makes the server stop each audio body after 1000 bytes until it is
    // counted down.
    hold = new CountDownLatch(1);
    action.run();
    idle(0);
    Intent request = shadowOf(app).getNextStartedService();
    // The downloader is built from the request taken off the queue, and its onHandleIntent runs on
    // a separate thread. That leaves the test thread free to cancel while the download waits for
    // bytes.
    downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
    Thread worker = new Thread(() -> handle(downloader, request));
    worker.start();
    return worker;
  }

  /** Hands the cancel request to the running downloader and lets the download end. */
  void finishHeldDownload(Thread worker) throws Exception {
    idle(0);
    // The cancel request goes to the running downloader instance through onStartCommand. A fresh
    // instance built by runServices would not be the one doing the download.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
    // Releasing the server lets the held response finish, so the worker can end; join waits up to
    // 10 s for it.
    hold.countDown();
    worker.join(10000);
    // Handles whatever the ended download started, such as cache updates.
    runServices();
  }

  String sharedText(Activity screen) {
    // Takes the next started activity, so each call consumes one share intent.
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
    Podcast39964 screen = openList();

    assertEquals(2, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
    assertEquals("Episode 2", text(row(screen, 0), R.id.episode_title));
    assertEquals("1:40", text(row(screen, 0), R.id.episode_length));
    assertEquals("Episode 1", text(row(screen, 1), R.id.episode_title));
    assertEquals(1, feedRequests.get());

    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The refresh item stays expanded while the new fetch is pending and collapses once
    // runServices has finished it.
    assertTrue(refresh.isActionViewExpanded());
    runServices();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(2, feedRequests.get());
    assertEquals("Episode 1", text(row(screen, 1), R.id.episode_title));
  }

  @Test
  public void aFeedThatCannotBeFetchedShowsItsErrorAndTheScreenStaysUsable() throws Exception {
    // With status 500 the list shows no rows and the no-playlist toast, and refresh stays
    // collapsed; after the status is set back, refresh fills the list again.
    feedStatus = 500;
    Podcast39964 screen = openList();
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    assertEquals(0, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());

    feedStatus = 200;
    shadowOf(screen).clickMenuItem(R.id.refresh);
    runServices();
    assertEquals("Episode 2", text(row(screen, 0), R.id.episode_title));
  }

  @Test
  public void listButtonsDriveThePlayerAndTheScreenShowsTheTrackAndTime() throws Exception {
    Podcast39964 screen = openList();
    View root = screen.getWindow().getDecorView();

    // Nothing is current yet: Play starts the first episode.
    screen.findViewById(R.id.play).performClick();
    runServices();
    // With the 100 ms preparation delay, 2500 ms of clock leave about 2400 ms played, which is
    // shown as "0:02".
    idle(2500);
    assertTrue(player.isPlaying());
    assertEquals(EP2, player.getCurrentItem().uri);
    assertEquals("0:02", text(root, R.id.time_current));
    assertEquals(app.getString(R.string.cache_state_streaming), text(row(screen, 0), R.id.episode_state));

    screen.findViewById(R.id.pause).performClick();
    runServices();
    assertTrue(player.isPaused());
    assertEquals(app.getString(R.string.cache_state_paused), text(row(screen, 0), R.id.episode_state));
    screen.findViewById(R.id.play).performClick();
    runServices();
    assertTrue(player.isPlaying());

    screen.findViewById(R.id.next).performClick();
    runServices();
    idle(1000);
    assertEquals(EP1, player.getCurrentItem().uri);
    screen.findViewById(R.id.prev).performClick();
    runServices();
    idle(1000);
    assertEquals(EP2, player.getCurrentItem().uri);

    screen.findViewById(R.id.stop).performClick();
    runServices();
    assertTrue(player.isStopped());
  }

  @Test
  public void contextMenuActsOnThePlayerAndTheCacheAndTheRowAndMenuFollow() throws Exception {
    Podcast39964 screen = openList();
    // An episode that is not cached offers exactly these four entries, in this order.
    assertEquals(List.of(menu(R.string.audio_context_menu_download_and_play), menu(R.string.audio_context_menu_download),
        menu(R.string.audio_context_menu_stream), menu(R.string.audio_context_menu_share)), contextMenu(row(screen, 1), null));

    contextMenu(row(screen, 1), menu(R.string.audio_context_menu_stream));
    runServices();
    idle(3000);
    assertEquals(EP1, player.getCurrentItem().uri);
    // The titles come from the menu as opened while EP1 plays, so they must include Stop as well
    // as Pause.
    assertTrue(contextMenu(row(screen, 1), menu(R.string.audio_context_menu_pause)).contains(menu(R.string.audio_context_menu_stop)));
    runServices();
    assertTrue(player.isPaused());
    contextMenu(row(screen, 1), menu(R.string.audio_context_menu_rewind));
    assertEquals(0, player.getCurrentPosition());
    contextMenu(row(screen, 1), menu(R.string.audio_context_menu_stop));
    runServices();
    assertTrue(player.isStopped());

    contextMenu(row(screen, 0), menu(R.string.audio_context_menu_download));
    runServices();
    assertTrue(cache.hasCachedFile(EP2));
    assertEquals(app.getString(R.string.cache_state_downloaded), text(row(screen, 0), R.id.episode_state));
    // A cached episode offers only Play, Delete and Share.
    assertEquals(List.of(menu(R.string.audio_context_menu_play), menu(R.string.audio_context_menu_delete),
        menu(R.string.audio_context_menu_share)), contextMenu(row(screen, 0), menu(R.string.audio_context_menu_play)));
    runServices();
    idle(1000);
    assertTrue(player.isPlaying());
    assertTrue(player.isPlayingCachedFile());
    contextMenu(row(screen, 0), menu(R.string.audio_context_menu_stop));
    runServices();
    contextMenu(row(screen, 0), menu(R.string.audio_context_menu_delete));
    // The deletion is not finished when the menu call returns, so the test polls until the file is
    // gone.
    waitFor(() -> !cache.hasCachedFile(EP2));
    assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    assertTrue(contextMenu(row(screen, 0), null).contains(menu(R.string.audio_context_menu_download)));

    // Download and play: the download's PendingIntent starts the episode once it is in the cache.
    contextMenu(row(screen, 1), menu(R.string.audio_context_menu_download_and_play));
    runServices();
    idle(1000);
    assertTrue(cache.hasCachedFile(EP1));
    assertEquals(EP1, player.getCurrentItem().uri);
    assertTrue(player.isPlayingCachedFile());

    contextMenu(row(screen, 1), menu(R.string.audio_context_menu_share));
    // The share text only needs to contain the title and then the link; the (?s) flag lets . match
    // line breaks.
    assertTrue(sharedText(screen).matches("(?s).*Episode 1.*" + EP1 + ".*"));
  }

  @Test
  public void cancellingARunningDownloadFromTheListAndTheEpisodeScreen() throws Exception {
    Podcast39964 screen = openList();
    // The download is held after its first bytes, so the row reaches the downloading state and the
    // menu then offers Cancel download.
    Thread download = startHeldDownload(() -> contextMenu(row(screen, 1), menu(R.string.audio_context_menu_download)));
    waitFor(() -> text(row(screen, 1), R.id.episode_state).equals(app.getString(R.string.cache_state_downloading)));
    contextMenu(row(screen, 1), menu(R.string.audio_context_menu_cancel_download));
    finishHeldDownload(download);
    // After the cancel, the cache records EP1 as CANCELLED and the row shows the cancelled text.
    assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EP1));
    assertEquals(app.getString(R.string.cache_state_cancelled), text(row(screen, 1), R.id.episode_state));

    Podcast39964_Episode episode = openEpisode(screen, 1);
    download = startHeldDownload(() -> shadowOf(episode).clickMenuItem(R.id.download));
    // The status text begins with "Downloading", and the options menu shows Cancel download while
    // the download is held.
    waitFor(() -> text(episode.getWindow().getDecorView(), R.id.status_text).startsWith("Downloading"));
    assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
    shadowOf(episode).clickMenuItem(R.id.cancel_download);
    finishHeldDownload(download);
    assertEquals(app.getString(R.string.cache_state_cancelled), text(episode.getWindow().getDecorView(), R.id.status_text));
    assertFalse(cache.hasCachedFile(EP1));
  }

  @Test
  public void optionsMenuSharesRepeatsStopsGoesToTheTrackAndOpensPreferences() throws Exception {
    Podcast39964 screen = openList();
    // With nothing current, Go to the current track is hidden.
    assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
    contextMenu(row(screen, 1), menu(R.string.audio_context_menu_stream));
    runServices();
    idle(1000);

    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals(app.getString(R.string.listening_to, "Episode 1") + " " + EP1, sharedText(screen));
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
    assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);

    // The menu's visibility is only computed again when it is invalidated, so that happens before
    // the entry is checked.
    screen.invalidateOptionsMenu();
    idle(0);
    assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    Intent current = shadowOf(screen).getNextStartedActivity();
    assertEquals(Podcast39964_Episode.class.getName(), current.getComponent().getClassName());
    // EP1 is row 1, so Go to the current track opens the episode screen at index 1.
    assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

    shadowOf(screen).clickMenuItem(R.id.stop);
    runServices();
    assertTrue(player.isStopped());
    shadowOf(screen).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void episodeScreenPlaysPausesSeeksSharesAndFollowsTheNextTrack() throws Exception {
    Podcast39964_Episode screen = openEpisode(openList(), 0);
    View root = screen.getWindow().getDecorView();
    assertEquals("Episode 2", text(root, R.id.title_text));
    assertEquals(app.getString(R.string.x_of_y, 1, 2), text(root, R.id.track_text));
    assertEquals("1:40", text(root, R.id.time_total));

    screen.findViewById(R.id.play).performClick();
    runServices();
    idle(2500);
    assertTrue(player.isPlaying());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals("0:02", text(root, R.id.time_current));
    assertEquals(app.getString(R.string.cache_state_streaming), text(root, R.id.status_text));

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // Seeking to 60000 while playing moves the player there at once, which shows as "1:00".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
    idle(0);
    assertEquals(60000, player.getCurrentPosition());
    assertEquals("1:00", text(root, R.id.time_current));

    screen.findViewById(R.id.pause).performClick();
    runServices();
    assertTrue(player.isPaused());
    assertEquals(app.getString(R.string.cache_state_paused), text(root, R.id.status_text));
    shadowOf(screen).clickMenuItem(R.id.share);
    // Title, the date once, then the link.
    assertTrue(sharedText(screen).matches(app.getString(R.string.listening_to, "Episode 2 \\(Jan \\d, 2024\\) " + EP2)));

    // The end of the track plays the next one, and the screen follows it.
    screen.findViewById(R.id.play).performClick();
    runServices();
    // Playback resumes at 60000 ms of a 100000 ms episode, so 40000 ms reach the end. The 41000 ms
    // leave room for EP1 to start and for the screen to follow it.
    idle(41000);
    assertEquals(EP1, player.getCurrentItem().uri);
    assertEquals("Episode 1", text(root, R.id.title_text));
    // Back on the first episode while the second plays: Go to the current track shows it again.
    screen.onNewIntent(new Intent(app, Podcast39964_Episode.class).putExtra("TRACK_INDEX", 0));
    assertEquals("Episode 2", text(root, R.id.title_text));
    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    assertEquals("Episode 1", text(root, R.id.title_text));
    shadowOf(screen).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void episodeScreenDownloadsAndDeletesAndDownloadModeDownloadsBeforePlaying() throws Exception {
    // With play mode DOWNLOAD, Play first downloads EP1 and then plays the cached file; the menu
    // then swaps Download for Delete.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Podcast39964_Episode screen = openEpisode(openList(), 1);
    View root = screen.getWindow().getDecorView();
    Menu menu = shadowOf(screen).getOptionsMenu();
    assertTrue(menu.findItem(R.id.download).isVisible());
    assertFalse(menu.findItem(R.id.delete).isVisible());

    screen.findViewById(R.id.play).performClick();
    runServices();
    idle(1000);
    assertTrue(cache.hasCachedFile(EP1));
    assertTrue(player.isPlayingCachedFile());
    assertFalse(menu.findItem(R.id.download).isVisible());
    assertTrue(menu.findItem(R.id.delete).isVisible());

    shadowOf(screen).clickMenuItem(R.id.stop);
    runServices();
    shadowOf(screen).clickMenuItem(R.id.delete);
    // The deletion finishes after the menu call returns, so it is polled; the status then reads
    // deleted and Download is offered again.
    waitFor(() -> !cache.hasCachedFile(EP1));
    assertEquals(app.getString(R.string.status_deleted), text(root, R.id.status_text));
    assertTrue(menu.findItem(R.id.download).isVisible());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    screen.findViewById(R.id.play).performClick();
    assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
    // With storage removed, Play only shows the storage error toast, and no service is started.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void repeatIndicatorTurnsThroughOneTrackAllTracksAndOff() throws Exception {
    Podcast39964 screen = openList();

    // Each tap moves the repeat mode one step: ONE_TRACK, then ALL_TRACKS, then OFF.
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
  }

  /** Podcast39964 as the home screen launches it, created and started but not yet run. */
  ActivityController<Podcast39964> launchList() {
    MainActivity home = Robolectric.setupActivity(MainActivity.class);
    ListView list = home.findViewById(R.id.main_list);
    list.performItemClick(null, 2, 2);
    // create().start() with no idle means neither service connection has been delivered yet.
    return Robolectric.buildActivity(Podcast39964.class, shadowOf(home).getNextStartedActivity()).create().start();
  }

  /** How many of the app's service bindings are the list screen's own. */
  long screensBindings() {
    // Connection objects the list screen creates have Podcast39964 as their enclosing class, so
    // this counts only the screen's own bindings.
    return shadowOf(app).getBoundServiceConnections().stream().filter(c -> c.getClass().getEnclosingClass() == Podcast39964.class).count();
  }

  @Test
  public void aScreenStoppedBeforeItsServicesAnswerUnbindsAndBindsAgainWhenRestarted() throws Exception {
    ActivityController<Podcast39964> screen = launchList();

    screen.stop();
    // A screen stopped before its connections arrive keeps no binding; after a restart and
    // runServices it holds two, one per service.
    assertEquals(0, screensBindings());
    screen.restart();
    runServices();
    assertEquals(2, screensBindings());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aScreenStoppedWhileItsCacheSyncRunsLetsTheSyncEnd() throws Exception {
    List<Runnable> syncs = new ArrayList<>();
    // Queued AsyncTask work is kept here instead of run, so the test chooses which sync runs and
    // when.
    ShadowPausedAsyncTask.overrideExecutor(syncs::add);
    ActivityController<Podcast39964> screen = launchList().postCreate(null).resume().visible();
    runServices();
    // Back on the screen, each service that answers starts a sync; the screen stops again while
    // the first one is on the list's second episode.
    screen.pause().stop().restart().resume();
    runServices();
    boolean[] stopped = {false};
    Playlist shown = Podcast39964_PlaylistManager.getCurrentPlaylist();
    Field items = Playlist.class.getDeclaredField("items");
    items.setAccessible(true);
    // The playlist's private item list is swapped for a copy whose get stops the screen, once, the
    // first time index 1 is read. That puts the stop in the middle of a sync.
    items.set(shown, new ArrayList<AudioItem>((List<AudioItem>) items.get(shown)) {
      @Override public AudioItem get(int index) {
        if ((index == 1) && !stopped[0]) {
          stopped[0] = true;
          screen.pause().stop();
        }
        return super.get(index);
      }
    });

    // The restart queued one sync per service that answered; the second-to-last entry is the first
    // of those. The test passes only if this run returns normally after the stop.
    syncs.get(syncs.size() - 2).run();
    assertTrue(stopped[0]);
  }
}
