/*
 * Robolectric tests that drive the podcast list screen and its episode screen, reached through the
 * first entry of the home screen's list. A local HttpServer acts as the HTTP proxy for the run: it
 * serves the RSS feed and the episode bodies, fails the feed on request, and can hold an episode
 * download halfway. Services come from service(), which caches one instance per class. pump()
 * drains every service command the app started, running IntentService work through reflection, or
 * on a background thread for a gated download. waitFor polls with pump for results that finish on
 * other threads. setUp resets the app's static playlist and cache map, and tearDown clears the
 * proxy properties and stops the server.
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
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Podcast39962 and its episode screen, opened from the home screen, with the feed served locally. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39962Test {
  /**
   * Episode URLs are keys for ShadowMediaPlayer's media info and for cache lookups; the local
   * handler matches them only by their ".mp3" ending, so the host is never contacted.
   */
  private static final String EP1 = "http://media.example.com/39962/ep1.mp3";
  private static final String EP2 = "http://media.example.com/39962/ep2.mp3";
  /**
   * Only the first item has a pubDate and a duration, and the list tests expect its "1:30" to be
   * shown; the second item has only a title and an enclosure.
   */
  private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast</title>"
      + "<item><title>Episode One</title><pubDate>Mon, 02 Mar 2020 10:00:00 +0000</pubDate><itunes:duration>1:30</itunes:duration>"
      + "<enclosure url=\"" + EP1 + "\" type=\"audio/mpeg\"/></item>"
      + "<item><title>Episode Two</title><enclosure url=\"" + EP2 + "\" type=\"audio/mpeg\"/></item></channel></rss>";

  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowLooper main = shadowOf(Looper.getMainLooper());
  /**
   * Filled lazily by service(), so every call for a class returns the same running instance.
   */
  private final Map<Class<?>, Service> services = new HashMap<>();
  /**
   * Counts only feed answers that succeeded, because the increment sits in the success branch; a
   * failed feed leaves it unchanged.
   */
  private final AtomicInteger feedRequests = new AtomicInteger();
  /**
   * Volatile because the test thread writes it and the server's handler thread reads it.
   */
  private volatile boolean feedFails;
  /** While set, an episode download sends its first bytes and then waits for it. */
  private volatile CountDownLatch mediaGate;
  /**
   * The thread running a gated FileDownloader, kept so a test can join it after releasing the
   * gate.
   */
  private Thread download;
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    // Port 0 takes any free port, which is later read back for the proxy property; a backlog of 0
    // uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String url = exchange.getRequestURI().toString();
      // When feedFails is set, a feed request falls through to the 500 answer below and is not
      // counted.
      if (url.endsWith("podcast39962.xml") && !feedFails) {
        feedRequests.incrementAndGet();
        byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      } else if (url.endsWith(".mp3")) {
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        // Declares 20000 bytes but sends only the first half before flushing, so while the gate is
        // closed the client has partial data and the download can be seen in progress.
        exchange.sendResponseHeaders(200, 20000);
        OutputStream out = exchange.getResponseBody();
        out.write(new byte[10000]);
        out.flush();
        try {
          if (mediaGate != null) {
            mediaGate.await();
          }
          out.write(new byte[10000]);
        } catch (InterruptedException | IOException e) {
          // the client went away
        }
      } else {
        // A length of -1 sends the error with no body.
        exchange.sendResponseHeaders(500, -1);
      }
      exchange.close();
    });
    server.start();
    // These standard Java properties send plain http URL connections to the local server, which is
    // how the example.com feed and episode URLs reach the handler.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    System.setProperty("robolectric.bindRealServices", "true");
    // Durations are in milliseconds: 90000 is the first episode's 1:30 and 60000 the second's
    // 1:00; the second argument is a zero preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(90000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(60000, 0));
    // Storage starts mounted so downloads are allowed; the default-play-mode test removes it for
    // one step.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The app's static lists and cache maps outlive a test; each test starts without them.
    Podcast39962_PlaylistManager.setCurrentPlaylist(null);
    // The private static caches field is read and set to null through reflection, since no test
    // can reach it directly.
    Field caches = AudioCacheService.class.getDeclaredField("caches");
    caches.setAccessible(true);
    caches.set(null, null);
  }

  @Test
  public void aDownloadEndingWhileAnotherEpisodePlaysKeepsThisOnesPosition() throws Exception {
    Podcast39962 list = openFromHome();
    AudioCacheService cache = service(AudioCacheService.class);
    press(list.findViewById(R.id.play));
    // Five seconds of main-looper time let the first episode's position move away from zero.
    main.idleFor(Duration.ofSeconds(5));
    Podcast39962_Episode episode = openEpisode(list, 1);
    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);

    shadowOf(episode).clickMenuItem(R.id.download);
    waitFor(() -> cache.hasCachedFile(EP2));
    assertEquals(30000, cache.getProgress(EP2));
  }

  @Test
  public void episodeScreenShowsTheEpisodesArtist() throws Exception {
    Podcast39962 list = openFromHome();
    // The artist is written straight into the loaded playlist's first item before the episode
    // screen reads it.
    Podcast39962_PlaylistManager.getCurrentPlaylist().getItem(0).artist = "The Host";
    Podcast39962_Episode episode = openEpisode(list, 0);

    assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
    assertEquals("The Host", text(episode.getWindow().getDecorView(), R.id.artist_text));
  }

  @Test
  public void anEpisodeScreenStoppedBeforeItsServicesConnectKeepsNoBinding() throws Exception {
    openFromHome();
    Intent intent = new Intent(app, Podcast39962_Episode.class).putExtra("TRACK_INDEX", 0);
    Robolectric.buildActivity(Podcast39962_Episode.class, intent).create().start().stop();
    main.idle();

    // Inner and anonymous classes of the episode screen have names beginning with its own class
    // name plus a dollar sign, so this check catches any binding the screen left behind.
    for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
      assertFalse(connection.getClass().getName(), connection.getClass().getName().startsWith(Podcast39962_Episode.class.getName()));
    }
  }

  @After
  public void tearDown() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    System.clearProperty("robolectric.bindRealServices");
    server.stop(0);
  }

  /** The running instance of a service of the app; the two bound services are the screens' own. */
  @SuppressWarnings("unchecked")
  private <T extends Service> T service(Class<T> cls) {
    // IntentServices are created directly with setupService; any other class is bound with
    // BIND_AUTO_CREATE, and the instance comes out of its binder.
    if (!services.containsKey(cls)) {
      if (IntentService.class.isAssignableFrom(cls)) {
        services.put(cls, Robolectric.setupService(cls));
      } else {
        IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(app, cls), new ServiceConnection() {
          @Override public void onServiceConnected(ComponentName name, IBinder service) { binder[0] = service; }
          @Override public void onServiceDisconnected(ComponentName name) { }
        }, Service.BIND_AUTO_CREATE);
        // The idle delivers onServiceConnected; if no connection arrives, binder[0] stays null and
        // the next line fails with a NullPointerException, and a binder that is not a
        // ServiceBinder fails the cast.
        main.idle();
        services.put(cls, ((ServiceBinder<T>) binder[0]).serviceReference.get());
      }
    }
    return (T) services.get(cls);
  }

  /** Runs the main thread and every service command the app sent, until nothing is left. */
  private void pump() throws Exception {
    main.idle();
    // Each command is followed by an idle, because running one can post main-thread work or start
    // further services, which the next round of the loop picks up until the queue is empty.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; main.idle()) {
      run(intent);
    }
  }

  /** A command to a service: an IntentService does its work here, a downloader in the background while gated. */
  private void run(Intent intent) throws Exception {
    // The service class is taken from the intent's explicit component.
    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    Service service = service(cls);
    // Services that are not IntentServices, and a FileDownloader cancel, get the intent through
    // onStartCommand instead of having onHandleIntent run for it.
    if (!(service instanceof IntentService) || FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
      // Bindings are listed too: the test's own come without an action.
      if (intent.getAction() != null) {
        service.onStartCommand(intent, 0, 1);
      }
      return;
    }
    // onHandleIntent is protected, so it is called through reflection; getDeclaredMethod only
    // finds it if the class itself declares it.
    Method work = cls.getDeclaredMethod("onHandleIntent", Intent.class);
    work.setAccessible(true);
    if (cls == FileDownloader.class) {
      // The downloaded file plays as the episode would.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("com.mivorio.dev603083.app839623.extra.TO_PATH")), new ShadowMediaPlayer.MediaInfo(90000, 0));
      // With the gate closed the download runs on its own thread, so the test thread stays free to
      // see the in-progress state and send a cancel.
      if (mediaGate != null) {
        download = new Thread(() -> invoke(work, service, intent));
        download.start();
        return;
      }
    }
    invoke(work, service, intent);
  }

  /**
   * Any reflective failure becomes an AssertionError; since InvocationTargetException is a
   * ReflectiveOperationException, an exception thrown by onHandleIntent also fails the test, or
   * ends the download thread when it runs there.
   */
  private static void invoke(Method method, Object target, Intent intent) {
    try {
      method.invoke(target, intent);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Opens the podcast from the home screen and lets it load its feed. */
  private Podcast39962 openFromHome() throws Exception {
    // setupActivity takes the home screen through create, start, resume and visible before its
    // first list entry is clicked.
    MainActivity home = Robolectric.setupActivity(MainActivity.class);
    ((ListView) home.findViewById(R.id.main_list)).performItemClick(null, 0, 0);
    Intent intent = shadowOf(home).getNextStartedActivity();
    // setup() brings the list screen up to visible, and the pump that follows lets the feed load
    // and the services answer.
    Podcast39962 list = Robolectric.buildActivity(Podcast39962.class, intent).setup().get();
    pump();
    return list;
  }

  private static View row(Activity list, int position) {
    // Rows are taken from the RecyclerView's first child, which the tests treat as the group
    // holding the rows; getChildAt returns null for a position past the end.
    RecyclerView recycler = list.findViewById(R.id.recycler);
    return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /** The item of that title in the context menu the view opens, or null. */
  private static MenuItem contextItem(Activity screen, View view, int title) {
    // Builds the menu the view would offer on a long press, then compares titles with the resource
    // string; the first match is returned, and null lets a test check that an action is absent.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    view.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void choose(Activity screen, View view, int title) throws Exception {
    MenuItem item = contextItem(screen, view, title);
    // An absent item fails here with the missing title as the message, before the selection is
    // dispatched.
    assertNotNull(screen.getString(title), item);
    screen.onContextItemSelected(item);
    pump();
  }

  private void press(View button) throws Exception {
    button.performClick();
    pump();
  }


  /** Runs the app until the condition holds: downloads and file deletes finish on other threads. */
  private void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
    // The condition is checked before each round, so one that already holds returns without
    // pumping; otherwise up to 500 rounds of a 10 ms sleep and a pump, at least five seconds, pass
    // before the final assertion fails.
    for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      pump();
    }
    assertTrue(condition.getAsBoolean());
  }

  private Podcast39962_Episode openEpisode(Podcast39962 list, int position) throws Exception {
    press(row(list, position));
    // Clicking a row must start the episode screen; the intent is checked before the screen is
    // built from it.
    Intent intent = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast39962_Episode.class.getName(), intent.getComponent().getClassName());
    Podcast39962_Episode episode = Robolectric.buildActivity(Podcast39962_Episode.class, intent).setup().get();
    pump();
    return episode;
  }

  private static String shared() {
    // Consumes the next started activity from the application's queue; the app is expected to
    // start the send intent itself, with its text in EXTRA_TEXT.
    Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void listShowsTheFeedsEpisodesAndRefreshFetchesItAgain() throws Exception {
    Podcast39962 list = openFromHome();

    assertEquals("Episode One", text(row(list, 0), R.id.episode_title));
    assertEquals("1:30", text(row(list, 0), R.id.episode_length));
    assertEquals("Episode Two", text(row(list, 1), R.id.episode_title));
    // Opening the screen fetches the feed exactly once.
    assertEquals(1, feedRequests.get());

    assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
    MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
    // The refresh item's action view stays expanded while the fetch is pending and collapses once
    // pump has run it.
    assertTrue(refresh.isActionViewExpanded());
    pump();
    assertEquals(2, feedRequests.get());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void listButtonsActOnThePlayerAndTheScreenShowsTheTime() throws Exception {
    Podcast39962 list = openFromHome();
    AudioService audio = service(AudioService.class);

    // Nothing is current yet: Play starts the first episode.
    press(list.findViewById(R.id.play));
    assertTrue(audio.isPlaying());
    assertEquals(EP1, audio.getCurrentItem().uri);
    assertEquals("Streaming", text(row(list, 0), R.id.episode_state));
    // Two seconds of main-looper time move the position so the list's current-time label reads
    // "0:02".
    main.idleFor(Duration.ofSeconds(2));
    assertEquals("0:02", text(list.getWindow().getDecorView(), R.id.time_current));

    press(list.findViewById(R.id.pause));
    assertTrue(audio.isPaused());
    press(list.findViewById(R.id.play));
    assertTrue(audio.isPlaying());
    // Next moves playback to the second episode, which alone is marked as streaming, while the
    // first reads "Stopped".
    press(list.findViewById(R.id.next));
    assertEquals(1, audio.currentTrackIndex);
    assertEquals("Streaming", text(row(list, 1), R.id.episode_state));
    assertEquals("Stopped", text(row(list, 0), R.id.episode_state));
    press(list.findViewById(R.id.prev));
    assertEquals(0, audio.currentTrackIndex);
    press(list.findViewById(R.id.stop));
    assertTrue(audio.isStopped());
  }

  @Test
  public void contextMenuStreamsRewindsPausesAndStopsTheEpisode() throws Exception {
    Podcast39962 list = openFromHome();
    AudioService audio = service(AudioService.class);

    choose(list, row(list, 0), R.string.audio_context_menu_stream);
    assertTrue(audio.isStreaming());
    assertEquals(0, audio.currentTrackIndex);
    assertEquals("Streaming", text(row(list, 0), R.id.episode_state));
    // While the episode streams, its menu no longer offers Stream.
    assertNull(contextItem(list, row(list, 0), R.string.audio_context_menu_stream));
    main.idleFor(Duration.ofSeconds(2));
    // After two seconds of play, Rewind brings the position back to zero.
    choose(list, row(list, 0), R.string.audio_context_menu_rewind);
    assertEquals(0, audio.getCurrentPosition());
    choose(list, row(list, 0), R.string.audio_context_menu_pause);
    assertTrue(audio.isPaused());
    assertEquals("Paused", text(row(list, 0), R.id.episode_state));
    choose(list, row(list, 0), R.string.audio_context_menu_stop);
    assertTrue(audio.isStopped());
  }

  @Test
  public void contextMenuDownloadsCancelsPlaysDeletesAndShares() throws Exception {
    Podcast39962 list = openFromHome();
    AudioService audio = service(AudioService.class);
    AudioCacheService cache = service(AudioCacheService.class);

    // With no gate set, the second episode downloads in full, and its Download action disappears
    // from the menu.
    choose(list, row(list, 1), R.string.audio_context_menu_download);
    waitFor(() -> cache.hasCachedFile(EP2));
    assertEquals("Downloaded", text(row(list, 1), R.id.episode_state));
    assertNull(contextItem(list, row(list, 1), R.string.audio_context_menu_download));
    choose(list, row(list, 1), R.string.audio_context_menu_play);
    assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
    choose(list, row(list, 1), R.string.audio_context_menu_delete);
    waitFor(() -> !cache.hasCachedFile(EP2));
    assertEquals("Downloaded file deleted.", ShadowToast.getTextOfLatestToast());

    // With the gate closed, the first episode's download holds after its first half, so the
    // DOWNLOADING state can be observed.
    mediaGate = new CountDownLatch(1);
    choose(list, row(list, 0), R.string.audio_context_menu_download);
    waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheState.DOWNLOADING);
    choose(list, row(list, 0), R.string.audio_context_menu_cancel_download);
    // The gate opens only after the cancel, so the download cannot finish first, and the thread is
    // joined before the CANCELLED state is checked.
    mediaGate.countDown();
    download.join();
    waitFor(() -> cache.getStatus(EP1) == CacheItem.CacheState.CANCELLED);
    assertEquals("Download cancelled", text(row(list, 0), R.id.episode_state));

    // Without the gate the download completes, and Download-and-play must end with the first
    // episode playing from its cached file.
    mediaGate = null;
    choose(list, row(list, 0), R.string.audio_context_menu_download_and_play);
    waitFor(() -> audio.isPlaying() && (audio.currentTrackIndex == 0));
    assertTrue(audio.isPlayingCachedFile());

    choose(list, row(list, 0), R.string.audio_context_menu_share);
    String text = shared();
    // Only the start and the end of the shared text are checked; the part in parentheses is left
    // unchecked.
    assertTrue(text, text.startsWith("Listening to Episode One (") && text.endsWith(") " + EP1));
  }

  @Test
  public void optionsMenuSharesSetsRepeatStopsGoesToTheTrackAndOpensPreferences() throws Exception {
    Podcast39962 list = openFromHome();
    AudioService audio = service(AudioService.class);

    shadowOf(list).clickMenuItem(R.id.share);
    // With nothing current, Share sends a fixed line and Go-to-current-track only shows a toast.
    assertEquals("Listening to Mivorio", shared());
    shadowOf(list).clickMenuItem(R.id.goto_current_track);
    assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

    // Next with nothing current makes the first episode current, as both the shared text and the
    // track index of 0 below show.
    press(list.findViewById(R.id.next));
    shadowOf(list).clickMenuItem(R.id.share);
    assertEquals("Listening to Episode One " + EP1, shared());
    shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    // The repeat indicator moves on from the mode in use.
    press(list.findViewById(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    shadowOf(list).clickMenuItem(R.id.goto_current_track);
    Intent episode = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast39962_Episode.class.getName(), episode.getComponent().getClassName());
    assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
    // clickMenuItem does not run the service commands, so pump is called before the state is
    // checked.
    shadowOf(list).clickMenuItem(R.id.stop);
    pump();
    assertTrue(audio.isStopped());

    shadowOf(list).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void episodeScreenPlaysPausesSeeksAndFollowsTheNextTrack() throws Exception {
    Podcast39962 list = openFromHome();
    Podcast39962_Episode episode = openEpisode(list, 0);
    AudioService audio = service(AudioService.class);
    View screen = episode.getWindow().getDecorView();

    assertEquals("Episode One", text(screen, R.id.title_text));
    assertEquals("1 of 2", text(screen, R.id.track_text));
    assertEquals("1:30", text(screen, R.id.time_total));
    press(episode.findViewById(R.id.play));
    assertTrue(audio.isPlaying());
    assertEquals("Streaming", text(screen, R.id.status_text));
    assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    // After 3.5 seconds the label shows "0:03", so partial seconds are not rounded up.
    main.idleFor(Duration.ofMillis(3500));
    assertEquals("0:03", text(screen, R.id.time_current));

    SeekBar seekBar = episode.findViewById(R.id.seekbar);
    // A seek to 80000 ms is shown as "1:20" once the main looper has run.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 80000, true);
    main.idle();
    assertEquals(80000, audio.getCurrentPosition());
    assertEquals("1:20", text(screen, R.id.time_current));
    press(episode.findViewById(R.id.pause));
    assertTrue(audio.isPaused());
    assertEquals("Paused", text(screen, R.id.status_text));

    press(episode.findViewById(R.id.play));
    // Eleven seconds from 80000 ms reach 91000, past the 90000 ms end of the first episode, so
    // playback moves on to the second.
    main.idleFor(Duration.ofSeconds(11));
    pump();
    assertEquals(1, audio.currentTrackIndex);
    assertEquals("Episode Two", text(screen, R.id.title_text));
    assertEquals("2 of 2", text(screen, R.id.track_text));
  }

  @Test
  public void episodeScreenTextsReadOnTheHeaderAndControlsColour() throws Exception {
    Podcast39962_Episode episode = openEpisode(openFromHome(), 0);
    press(episode.findViewById(R.id.play));

    // In each group the first id is the view whose ColorDrawable background the remaining text
    // views are drawn on; a background of any other drawable type fails the cast.
    int[][] textsOnColour = {{R.id.episode_header, R.id.title_text, R.id.track_text, R.id.date_text},
        {R.id.music_controls, R.id.time_current, R.id.status_text, R.id.time_total}};
    for (int[] group : textsOnColour) {
      int background = ((ColorDrawable) episode.findViewById(group[0]).getBackground()).getColor();
      for (int i = 1; i < group.length; i++) {
        TextView view = episode.findViewById(group[i]);
        double[] luminance = {Color.luminance(view.getCurrentTextColor()), Color.luminance(background)};
        // This is the WCAG contrast ratio (lighter + 0.05) / (darker + 0.05), and 4.5 is its
        // minimum for normal text; white on black, for example, gives 1.05 / 0.05 = 21.
        double contrast = (Math.max(luminance[0], luminance[1]) + 0.05) / (Math.min(luminance[0], luminance[1]) + 0.05);
        assertTrue(view.getResources().getResourceEntryName(group[i]) + ": " + contrast, contrast >= 4.5);
      }
    }
  }

  @Test
  public void episodeOptionsDownloadCancelDeleteShareAndGoToTheCurrentTrack() throws Exception {
    Podcast39962 list = openFromHome();
    Podcast39962_Episode episode = openEpisode(list, 1);
    AudioCacheService cache = service(AudioCacheService.class);
    View screen = episode.getWindow().getDecorView();

    mediaGate = new CountDownLatch(1);
    shadowOf(episode).clickMenuItem(R.id.download);
    waitFor(() -> cache.getStatus(EP2) == CacheItem.CacheState.DOWNLOADING);
    // The menu is invalidated so the shadow's options menu reflects the running download before
    // the Cancel item's visibility is checked.
    episode.invalidateOptionsMenu();
    assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
    shadowOf(episode).clickMenuItem(R.id.cancel_download);
    pump();
    mediaGate.countDown();
    download.join();
    // The gate is released only after the cancel, and the thread is joined before waiting for the
    // cancelled status.
    waitFor(() -> "Download cancelled".equals(text(screen, R.id.status_text)));

    mediaGate = null;
    shadowOf(episode).clickMenuItem(R.id.download);
    waitFor(() -> "Downloaded".equals(text(screen, R.id.status_text)));
    episode.invalidateOptionsMenu();
    // After a completed download the menu offers Delete instead of Download.
    assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
    assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
    shadowOf(episode).clickMenuItem(R.id.delete);
    waitFor(() -> "Deleted".equals(text(screen, R.id.status_text)));

    shadowOf(episode).clickMenuItem(R.id.share);
    assertEquals("Listening to Episode Two " + EP2, shared());

    // Next on the list screen makes the first episode current, because nothing was playing;
    // Go-to-current-track then switches the episode screen from the second episode to it.
    press(list.findViewById(R.id.next));
    episode.invalidateOptionsMenu();
    shadowOf(episode).clickMenuItem(R.id.goto_current_track);
    assertEquals("Episode One", text(screen, R.id.title_text));
    shadowOf(episode).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void defaultPlayModeDownloadDownloadsFirstOrShowsTheStorageError() throws Exception {
    // commit() writes synchronously, so the mode is in place before the list screen opens.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    Podcast39962 list = openFromHome();
    AudioService audio = service(AudioService.class);
    Podcast39962_Episode episode = openEpisode(list, 0);

    // With storage removed, Play in download mode only shows the storage toast and nothing starts.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    press(episode.findViewById(R.id.play));
    assertEquals("No storage available for downloads.", ShadowToast.getTextOfLatestToast());
    assertFalse(audio.isPlaying());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    press(episode.findViewById(R.id.play));
    // Once storage is back, Play downloads first and then plays the cached file.
    waitFor(() -> audio.isPlaying());
    assertTrue(audio.isPlayingCachedFile());
  }

  @Test
  public void aFeedThatCannotBeFetchedShowsTheErrorAndTheScreenStaysUsable() throws Exception {
    // The handler answers the feed with a 500, so the screen opens with no playlist and the
    // refresh view collapsed.
    feedFails = true;
    Podcast39962 list = openFromHome();
    MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);

    assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    // The row group is empty, so no row exists for the failed feed.
    assertEquals(0, ((ViewGroup) ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
    assertFalse(refresh.isActionViewExpanded());
    feedFails = false;
    // Clearing the flag lets the refresh fetch the feed and fill the list.
    shadowOf(list).clickMenuItem(R.id.refresh);
    pump();
    assertEquals("Episode One", text(row(list, 0), R.id.episode_title));
  }

  @Test
  public void repeatIndicatorTurnsThroughOneTrackAllTracksAndOff() throws Exception {
    Podcast39962 list = openFromHome();
    AudioService audio = service(AudioService.class);

    // Each press moves the repeat mode one step, from ONE_TRACK to ALL_TRACKS to OFF.
    press(list.findViewById(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    press(list.findViewById(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    press(list.findViewById(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
  }

  /** The list screen as the home screen launches it, created and started but not yet run. */
  private ActivityController<Podcast39962> launchFromHome() {
    MainActivity home = Robolectric.setupActivity(MainActivity.class);
    ((ListView) home.findViewById(R.id.main_list)).performItemClick(null, 0, 0);
    // Only create and start are run, and nothing is idled, so the screen's service connections are
    // still pending when it is returned.
    return Robolectric.buildActivity(Podcast39962.class, shadowOf(home).getNextStartedActivity()).create().start();
  }

  @Test
  public void aScreenStoppedBeforeItsServicesAnswerUnbindsAndBindsAgainWhenRestarted() throws Exception {
    ActivityController<Podcast39962> screen = launchFromHome();

    // Stopping before the connections arrive must leave none of the screen's bindings; a restart
    // followed by pump must bind its two services again.
    screen.stop();
    assertEquals(0, screensBindings());
    screen.restart();
    pump();
    assertEquals(2, screensBindings());
  }

  /** How many of the app's service bindings are the list screen's own. */
  private long screensBindings() {
    // Inner and anonymous connection classes declared inside the list screen have it as their
    // enclosing class, which separates its bindings from the test's own.
    return shadowOf(app).getBoundServiceConnections().stream().filter(c -> c.getClass().getEnclosingClass() == Podcast39962.class).count();
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aScreenStoppedWhileItsCacheRefreshRunsLetsTheRefreshEnd() throws Exception {
    List<Runnable> refreshes = new ArrayList<>();
    // AsyncTask work is collected in this list instead of being run, so each refresh runs only
    // when the test calls it.
    ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
    ActivityController<Podcast39962> screen = launchFromHome().postCreate(null).resume().visible();
    pump();
    // Back on the screen, each service that answers starts a refresh; the screen stops again while
    // the first one is on the list's second episode.
    screen.pause().stop().restart().resume();
    pump();
    // A one-element array lets the anonymous list below change the flag.
    boolean[] stopped = {false};
    Playlist shown = Podcast39962_PlaylistManager.getCurrentPlaylist();
    // The playlist's private items list is swapped for a copy whose get(1) stops the screen once,
    // so the stop happens while a refresh is reading the second episode.
    Field items = Playlist.class.getDeclaredField("items");
    items.setAccessible(true);
    items.set(shown, new ArrayList<AudioItem>((List<AudioItem>) items.get(shown)) {
      @Override public AudioItem get(int index) {
        if ((index == 1) && !stopped[0]) {
          stopped[0] = true;
          screen.pause().stop();
        }
        return super.get(index);
      }
    });

    // The second-to-last collected task is the first of the two refreshes queued on resume; it
    // must run to its end without throwing, and the flag confirms the stop really happened during
    // it.
    refreshes.get(refreshes.size() - 2).run();
    assertTrue(stopped[0]);
  }
}
