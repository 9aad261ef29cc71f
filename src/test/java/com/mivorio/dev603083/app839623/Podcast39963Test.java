/*
 * Drives the list screen Podcast39963 and its episode screen end to end under Robolectric,
 * reaching the list from the home screen. A local HttpServer stands in for the network through the
 * JVM's http proxy properties. It serves a two-item RSS feed for paths ending in ".xml" and a
 * fixed audio body for anything else. setUp creates the real AudioCacheService and AudioService
 * and registers their binders, so the screens bind to these same instances. After each user action
 * a test calls runStarted or play, which hands every started service intent to those instances or
 * runs IntentServices inline. tearDown sets back the proxy, server, services and static playlist
 * and cache state, so no test sees another's.
 */
package com.mivorio.dev603083.app839623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Podcast39963 and its episode screen, opened from the home screen, with the real player and cache services. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39963Test {
  /**
   * These hosts are never resolved: with the proxy properties set in setUp, each plain-http
   * request for them goes to the local server, which tells feed from audio only by the path's
   * ending.
   */
  static final String EP1 = "http://feeds.example.com/ep1.mp3";
  static final String EP2 = "http://feeds.example.com/ep2.mp3";
  /**
   * Episode one comes first, so row 0 is EP1 and row 1 is EP2; the tests check row 1's length
   * "2:00" and the share dates "Dec 2, 2024" and "Dec 3, 2024" against these items.
   */
  private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>P</title>"
      + item("Episode one", "Mon, 2 Dec 2024 12:00:00 +0000", "1:00", EP1)
      + item("Episode two", "Tue, 3 Dec 2024 12:00:00 +0000", "2:00", EP2) + "</channel></rss>";
  /**
   * Only the length of this body matters to the download. Playback duration comes from the
   * MediaInfo provider set in setUp, not from these bytes.
   */
  private static final byte[] AUDIO = new byte[50000];

  Application app;
  AudioService audio;
  AudioCacheService cache;
  private HttpServer server;
  private ServiceController<AudioService> audioController;
  private ServiceController<AudioCacheService> cacheController;
  /**
   * Counts every request for a path ending in ".xml", including those answered with 500, so a
   * failed fetch followed by a refresh counts two.
   */
  int feedRequests;
  /**
   * While true, feed requests get status 500 with no body; audio requests are unaffected.
   */
  boolean feedFails;

  /**
   * Builds one feed item whose enclosure url becomes the episode's uri, the value the tests
   * compare with the player's current item.
   */
  private static String item(String title, String date, String duration, String url) {
    return "<item><title>" + title + "</title><description>About " + title + "</description><pubDate>" + date
        + "</pubDate><itunes:duration>" + duration + "</itunes:duration><enclosure url=\"" + url + "\" type=\"audio/mpeg\"/></item>";
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Background parts of AsyncTasks run at once on the calling thread; results they post to the
    // main thread still wait until the main looper is idled.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean feed = exchange.getRequestURI().getPath().endsWith(".xml");
      byte[] body = feed ? FEED.getBytes(StandardCharsets.UTF_8) : AUDIO;
      if (feed) {
        feedRequests++;
      }
      if (feed && feedFails) {
        // A length of -1 sends the 500 status with no body at all.
        exchange.sendResponseHeaders(500, -1);
      } else {
        exchange.getResponseHeaders().add("Content-Type", feed ? "application/rss+xml" : "audio/mpeg");
        // The declared length equals the bytes written next, so the client sees a complete
        // response.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    // HttpURLConnection sends plain http requests through this proxy, so the example.com URLs in
    // the feed and the episodes all reach the local server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    // Every episode, streamed or downloaded, plays for a minute.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

    // Each screen binds with an intent equal to this one; the shadow then hands back the running
    // service's binder instead of creating another instance.
    Intent cacheStart = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
    // Only create() runs here. Start commands come later, one by one, through runStarted.
    cacheController = Robolectric.buildService(AudioCacheService.class, cacheStart).create();
    cache = cacheController.get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, new ComponentName(app, AudioCacheService.class), cache.onBind(cacheStart));
    Intent audioStart = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
    audioController = Robolectric.buildService(AudioService.class, audioStart).create();
    audio = audioController.get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioStart, new ComponentName(app, AudioService.class), audio.onBind(audioStart));
  }

  @Test
  public void aDownloadEndingWhileAnotherEpisodePlaysKeepsThisOnesPosition() throws Exception {
    Podcast39963 list = openList();
    list.findViewById(R.id.play).performClick();
    play(5);
    Podcast39963_Episode episode = openEpisode(list, 1);
    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    // fromUser is true, so the screen handles it as a user seek aimed at the episode it shows.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);

    shadowOf(episode).clickMenuItem(R.id.download);
    runStarted();
    assertTrue(cache.hasCachedFile(EP2));
    assertEquals(30000, cache.getProgress(EP2));
  }

  @Test
  public void episodeScreenShowsTheEpisodesArtist() throws Exception {
    Podcast39963 list = openList();
    // The artist is set on the shared playlist's first item before the episode screen is built, so
    // the screen reads it when it fills its views.
    Podcast39963_PlaylistManager.getSharedPlaylist().getItem(0).artist = "The Host";
    Podcast39963_Episode episode = openEpisode(list, 0);

    assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
    assertEquals("The Host", text(episode, R.id.artist_text));
  }

  @Test
  public void anEpisodeScreenStoppedBeforeItsServicesConnectKeepsNoBinding() throws Exception {
    openList();
    Intent intent = new Intent(app, Podcast39963_Episode.class).putExtra("TRACK_INDEX", 0);
    // The screen is stopped before any idle, so the service connections it asked for have not yet
    // been delivered when it stops.
    Robolectric.buildActivity(Podcast39963_Episode.class, intent).create().start().stop();
    idle();

    // Connection objects the episode screen creates are nested classes whose names begin with the
    // screen's class name. None of them may still be bound.
    for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
      assertFalse(connection.getClass().getName(), connection.getClass().getName().startsWith(Podcast39963_Episode.class.getName()));
    }
  }

  @After
  public void tearDown() {
    // System properties outlive the test, so they are cleared before the server that the proxy
    // setting points at is stopped.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
    audioController.destroy();
    cacheController.destroy();
    // This registration and the shared playlist are static, so they outlive this test instance and
    // are set back for the next test.
    AudioCacheService.registerCache("audio_cache.dat", null);
    Podcast39963_PlaylistManager.setSharedPlaylist(null);
  }

  void idle() {
    // Runs every main-looper task due now without moving the clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands the services the screens start to the running player and cache, and runs the intent services. */
  void runStarted() throws Exception {
    Intent intent;
    // The loop idles first so that posted work can start its services. It then takes one started
    // intent and idles again so that broadcasts or further starts from that work are queued. It
    // ends once no started intent is left.
    for (idle(); (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (type == AudioService.class) {
        // The running instances get the intent directly; startId is always 1 here.
        audio.onStartCommand(intent, 0, 1);
      } else if (type == AudioCacheService.class) {
        cache.onStartCommand(intent, 0, 1);
      } else if (IntentService.class.isAssignableFrom(type)) {
        // Any other IntentService, such as the downloader, gets a fresh instance per intent.
        // onHandleIntent is called by reflection because it is protected. This runs the work on
        // the test thread instead of the service's worker thread, and the instance is destroyed
        // afterwards.
        ServiceController<? extends IntentService> service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service.get(), intent);
        service.destroy();
      }
    }
  }

  /** Plays for the given seconds of the player's clock. */
  void play(int seconds) throws Exception {
    runStarted();
    // Moving the main looper's clock lets the shadow MediaPlayer advance and lets the player's
    // timed work, such as position updates and track completion, run. play(0) only runs the
    // started services.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** The list screen as the home screen opens it, with the feed's episodes expanded. */
  Podcast39963 openList() throws Exception {
    MainActivity home = Robolectric.setupActivity(MainActivity.class);
    ListView entries = home.findViewById(R.id.main_list);
    // Item 1 of the home list is the entry that starts Podcast39963.
    entries.performItemClick(null, 1, 1);
    // setup() takes the list through resume; runStarted then performs the feed fetch and the
    // service starts that the screen requested.
    Podcast39963 list = Robolectric.buildActivity(Podcast39963.class, shadowOf(home).getNextStartedActivity()).setup().get();
    runStarted();
    return list;
  }

  static ViewGroup rows(Podcast39963 list) {
    // The recycler's first child is the group that holds one child view per episode row.
    return (ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0);
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  Podcast39963_Episode openEpisode(Podcast39963 list, int position) throws Exception {
    // The click starts the episode screen with the row's position as TRACK_INDEX. That intent is
    // taken from the list's started activities and built with setup().
    rows(list).getChildAt(position).performClick();
    Podcast39963_Episode episode = Robolectric.buildActivity(Podcast39963_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
    runStarted();
    return episode;
  }

  static String started(Activity activity) {
    // Takes the next started activity, so each call consumes one entry from the queue.
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  /** The row's context menu as a long press builds it. */
  static ContextMenu menuOf(Podcast39963 list, int position) {
    // The row fills the builder as a long press would, without showing any dialog. This lets tests
    // look at the entries and select one directly.
    ContextMenuBuilder menu = new ContextMenuBuilder(list);
    rows(list).getChildAt(position).createContextMenu(menu);
    return menu;
  }

  static MenuItem find(ContextMenu menu, int titleRes) {
    // Entries are matched by their title text, and null is returned when the screen leaves an
    // entry out. Tests use that to check that an entry is hidden, for example Pause while already
    // paused.
    String title = RuntimeEnvironment.getApplication().getString(titleRes);
    for (int i = 0; i < menu.size(); i++) {
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  /** Chooses a row's context menu entry. */
  void choose(Podcast39963 list, int position, int titleRes) throws Exception {
    // onContextItemSelected returns true only when the screen handled the entry; runStarted then
    // carries out the services that the choice started.
    assertTrue(list.onContextItemSelected(find(menuOf(list, position), titleRes)));
    runStarted();
  }

  @Test
  public void listShowsTheFeedsEpisodesRefreshFetchesAgainAndATapOpensTheEpisode() throws Exception {
    Podcast39963 list = openList();

    ViewGroup rows = rows(list);
    assertEquals(2, rows.getChildCount());
    assertEquals("Episode one", text(rows.getChildAt(0), R.id.episode_title));
    assertEquals("2:00", text(rows.getChildAt(1), R.id.episode_length));
    assertEquals(1, feedRequests);

    MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
    assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
    // The refresh item's action view stays expanded while the fetch is pending and collapses once
    // runStarted has finished it; the second fetch shows as feedRequests 2.
    assertTrue(refresh.isActionViewExpanded());
    runStarted();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals(2, feedRequests);
    assertEquals(2, rows(list).getChildCount());

    rows(list).getChildAt(1).performClick();
    Intent open = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast39963_Episode.class.getName(), open.getComponent().getClassName());
    assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
  }

  @Test
  public void listButtonsActOnThePlayerAndTheScreenShowsTheTime() throws Exception {
    Podcast39963 list = openList();

    // The service holds the expanded list; with nothing current, Play starts its first episode.
    list.findViewById(R.id.play).performClick();
    // With nothing current, Play starts EP1. Three seconds on the clock show as "0:03", and row
    // 0's state reads streaming.
    play(3);
    assertTrue(audio.isPlaying());
    assertEquals(EP1, audio.getCurrentItem().uri);
    assertEquals("0:03", text(list, R.id.time_current));
    assertEquals(app.getString(R.string.cache_state_streaming), text(rows(list).getChildAt(0), R.id.episode_state));

    list.findViewById(R.id.pause).performClick();
    play(0);
    assertTrue(audio.isPaused());
    list.findViewById(R.id.play).performClick();
    play(0);
    assertTrue(audio.isPlaying());
    list.findViewById(R.id.next).performClick();
    play(1);
    assertEquals(EP2, audio.getCurrentItem().uri);
    list.findViewById(R.id.prev).performClick();
    play(1);
    assertEquals(EP1, audio.getCurrentItem().uri);
    list.findViewById(R.id.stop).performClick();
    play(0);
    assertTrue(audio.isStopped());
  }

  @Test
  public void contextMenuStreamsPausesRewindsStopsAndShares() throws Exception {
    Podcast39963 list = openList();

    choose(list, 0, R.string.audio_context_menu_stream);
    play(2);
    assertTrue(audio.isPlaying() && audio.isStreaming());
    assertEquals(EP1, audio.getCurrentItem().uri);
    choose(list, 0, R.string.audio_context_menu_pause);
    assertTrue(audio.isPaused());
    ContextMenu menu = menuOf(list, 0);
    // While paused, the row's menu leaves out Pause but still offers Stop.
    assertNull(find(menu, R.string.audio_context_menu_pause));
    assertNotNull(find(menu, R.string.audio_context_menu_stop));
    choose(list, 0, R.string.audio_context_menu_rewind);
    // Rewind sets both the player position and the cache's stored progress for EP1 back to 0.
    assertEquals(0, audio.getCurrentPosition());
    assertEquals(0, cache.getProgress(EP1));
    choose(list, 0, R.string.audio_context_menu_stop);
    assertTrue(audio.isStopped());

    choose(list, 1, R.string.audio_context_menu_share);
    Intent share = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The row's share text puts the title, the date as "Dec 3, 2024" and the link inside the
    // listening_to string.
    assertEquals(app.getString(R.string.listening_to, "Episode two (Dec 3, 2024) " + EP2), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void contextMenuDownloadsPlaysDeletesAndCancelsAndTheRowFollows() throws Exception {
    Podcast39963 list = openList();

    choose(list, 1, R.string.audio_context_menu_download);
    assertTrue(cache.hasCachedFile(EP2));
    assertEquals(app.getString(R.string.cache_state_downloaded), text(rows(list).getChildAt(1), R.id.episode_state));
    // Once EP2 is cached, the row no longer offers Download.
    assertNull(find(menuOf(list, 1), R.string.audio_context_menu_download));
    choose(list, 1, R.string.audio_context_menu_play);
    play(1);
    assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());

    choose(list, 0, R.string.audio_context_menu_download_and_play);
    play(1);
    assertTrue(cache.hasCachedFile(EP1));
    assertEquals(EP1, audio.getCurrentItem().uri);
    assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());

    choose(list, 1, R.string.audio_context_menu_delete);
    assertFalse(cache.hasCachedFile(EP2));
    assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

    // A download under way (as the downloader reports it) can be cancelled.
    assertTrue(list.onContextItemSelected(find(menuOf(list, 1), R.string.audio_context_menu_download)));
    idle();
    Intent request = shadowOf(app).getNextStartedService();
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FileDownloader.BROADCAST_DOWNLOADING).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    idle();
    assertEquals(app.getString(R.string.cache_state_downloading), text(rows(list).getChildAt(1), R.id.episode_state));
    assertTrue(list.onContextItemSelected(find(menuOf(list, 1), R.string.audio_context_menu_cancel_download)));
    idle();
    // The cancel is a separate service start carrying this action, which is checked without
    // running it.
    assertEquals("com.mivorio.dev603083.app839623.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void optionsMenuRepeatsSharesGoesToTheTrackStopsAndOpensPreferences() throws Exception {
    Podcast39963 list = openList();

    // The options menu's repeat entry sets the playlist held by the player service, not only the
    // screen's copy.
    assertTrue(shadowOf(list).clickMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    list.findViewById(R.id.next).performClick();
    play(1);
    shadowOf(list).clickMenuItem(R.id.share);
    // The options-menu share text differs from the row's: only the title goes into listening_to,
    // and the link follows after a space.
    assertEquals(app.getString(R.string.listening_to, "Episode one") + " " + EP1, shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    shadowOf(list).clickMenuItem(R.id.goto_current_track);
    Intent open = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast39963_Episode.class.getName(), open.getComponent().getClassName());
    // After Next with nothing current, the current episode is the first, so Go to the current
    // track opens index 0.
    assertEquals(0, open.getIntExtra("TRACK_INDEX", -1));
    shadowOf(list).clickMenuItem(R.id.stop);
    runStarted();
    assertTrue(audio.isStopped());
    shadowOf(list).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), started(list));
  }

  @Test
  public void episodeScreenPlaysPausesSeeksAndFollowsTheNextTrack() throws Exception {
    Podcast39963_Episode episode = openEpisode(openList(), 0);
    assertEquals("Episode one", text(episode, R.id.title_text));
    assertEquals("1 of 2", text(episode, R.id.track_text));

    episode.findViewById(R.id.play).performClick();
    play(3);
    assertTrue(audio.isPlaying());
    // the time follows the player's position broadcasts, once a second
    assertTrue(text(episode, R.id.time_current).matches("0:0[23]"));
    assertEquals("1:00", text(episode, R.id.time_total));
    assertEquals(app.getString(R.string.cache_state_streaming), text(episode, R.id.status_text));
    assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

    episode.findViewById(R.id.pause).performClick();
    play(0);
    assertTrue(audio.isPaused());
    assertEquals(app.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
    assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    // The seek is made while paused: 50000 ms becomes the player's position and shows as "0:50"
    // without the clock moving.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50000, true);
    idle();
    assertEquals(50000, audio.getCurrentPosition());
    assertEquals("0:50", text(episode, R.id.time_current));

    // The episode ends and the next one plays: the screen follows it.
    episode.findViewById(R.id.play).performClick();
    // From 50000 ms of a 60000 ms episode, 10 s of play reaches the end. The 12 s leave room for
    // the next episode to start and for the screen to switch to it.
    play(12);
    assertEquals(EP2, audio.getCurrentItem().uri);
    assertEquals("Episode two", text(episode, R.id.title_text));
    assertEquals("2 of 2", text(episode, R.id.track_text));
  }

  @Test
  public void episodeMenuDownloadsDeletesCancelsSharesGoesToTheTrackAndOpensPreferences() throws Exception {
    Podcast39963_Episode episode = openEpisode(openList(), 0);
    Menu menu = shadowOf(episode).getOptionsMenu();
    assertFalse(menu.findItem(R.id.delete).isVisible());

    shadowOf(episode).clickMenuItem(R.id.download);
    runStarted();
    assertTrue(cache.hasCachedFile(EP1));
    assertEquals(app.getString(R.string.cache_state_downloaded), text(episode, R.id.status_text));
    assertFalse(menu.findItem(R.id.download).isVisible());
    assertTrue(menu.findItem(R.id.delete).isVisible());
    shadowOf(episode).clickMenuItem(R.id.delete);
    runStarted();
    assertFalse(cache.hasCachedFile(EP1));
    assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));

    // Without runStarted the download stays pending, so the menu shows Cancel download, and that
    // choice starts the downloader with the cancel action.
    shadowOf(episode).clickMenuItem(R.id.download);
    idle();
    assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(menu.findItem(R.id.cancel_download).isVisible());
    shadowOf(episode).clickMenuItem(R.id.cancel_download);
    idle();
    assertEquals("com.mivorio.dev603083.app839623.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());

    shadowOf(episode).clickMenuItem(R.id.share);
    assertEquals(app.getString(R.string.listening_to, "Episode one (Dec 2, 2024) " + EP1), shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    // Playing episode one, the screen is sent to episode two; Go to the current track comes back.
    episode.findViewById(R.id.play).performClick();
    play(1);
    // A new intent points the screen at episode two while episode one plays; Go to the current
    // track returns the screen to the playing episode.
    episode.onNewIntent(new Intent(app, Podcast39963_Episode.class).putExtra("TRACK_INDEX", 1));
    assertEquals("Episode two", text(episode, R.id.title_text));
    shadowOf(episode).clickMenuItem(R.id.goto_current_track);
    assertEquals("Episode one", text(episode, R.id.title_text));
    shadowOf(episode).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), started(episode));
  }

  @Test
  public void downloadFirstPlayModeDownloadsThenPlaysAndWithoutStorageShowsItsError() throws Exception {
    // With play mode DOWNLOAD, Play on the episode screen downloads the episode before playing it.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Podcast39963_Episode episode = openEpisode(openList(), 1);

    // With storage removed, Play shows the storage error toast and the player does not start.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    episode.findViewById(R.id.play).performClick();
    play(1);
    assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
    assertFalse(audio.isPlaying());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    episode.findViewById(R.id.play).performClick();
    play(1);
    assertTrue(cache.hasCachedFile(EP2));
    assertEquals(EP2, audio.getCurrentItem().uri);
    assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
  }

  @Test
  public void aFeedThatCannotBeFetchedShowsItsErrorAndRefreshStillWorks() throws Exception {
    feedFails = true;
    Podcast39963 list = openList();
    // With status 500 the list has no rows, shows the no-playlist toast, and leaves the refresh
    // item collapsed.
    assertEquals(0, rows(list).getChildCount());
    assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

    feedFails = false;
    shadowOf(list).clickMenuItem(R.id.refresh);
    runStarted();
    assertEquals(2, rows(list).getChildCount());
  }

  @Test
  public void repeatIndicatorTurnsThroughOneTrackAllTracksAndOff() throws Exception {
    Podcast39963 list = openList();

    // Each tap moves the repeat mode one step: ONE_TRACK, then ALL_TRACKS, then OFF.
    list.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    list.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    list.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
  }

  /** The list screen as the home screen launches it, created and started but not yet run. */
  ActivityController<Podcast39963> launchList() {
    MainActivity home = Robolectric.setupActivity(MainActivity.class);
    ListView entries = home.findViewById(R.id.main_list);
    entries.performItemClick(null, 1, 1);
    // create().start() with no idle means neither service connection has been delivered yet.
    return Robolectric.buildActivity(Podcast39963.class, shadowOf(home).getNextStartedActivity()).create().start();
  }

  /** How many of the app's service bindings are the list screen's own. */
  long screensBindings() {
    // Connection objects the list screen creates have Podcast39963 as their enclosing class, so
    // this counts only the screen's own bindings.
    return shadowOf(app).getBoundServiceConnections().stream().filter(c -> c.getClass().getEnclosingClass() == Podcast39963.class).count();
  }

  @Test
  public void aScreenStoppedBeforeItsServicesAnswerUnbindsAndBindsAgainWhenRestarted() throws Exception {
    ActivityController<Podcast39963> screen = launchList();

    screen.stop();
    // A screen stopped before its connections arrive keeps no binding; after a restart and
    // runStarted it holds two, one per service.
    assertEquals(0, screensBindings());
    screen.restart();
    runStarted();
    assertEquals(2, screensBindings());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aScreenStoppedWhileItsPlaylistSyncRunsLetsTheSyncEnd() throws Exception {
    List<Runnable> syncs = new ArrayList<>();
    // Queued AsyncTask work is kept here instead of run, so the test chooses which sync runs and
    // when.
    ShadowPausedAsyncTask.overrideExecutor(syncs::add);
    ActivityController<Podcast39963> screen = launchList().postCreate(null).resume().visible();
    runStarted();
    // Back on the screen, each service that answers starts a sync; the screen stops again while
    // the first one is on the list's second episode.
    screen.pause().stop().restart().resume();
    runStarted();
    boolean[] stopped = {false};
    Playlist shown = Podcast39963_PlaylistManager.getSharedPlaylist();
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
