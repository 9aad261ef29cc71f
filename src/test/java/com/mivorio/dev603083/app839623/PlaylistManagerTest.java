/*
 * Exercises three podcast playlist managers, each an IntentService, by running their EXPAND, LOAD
 * and CANCEL intents synchronously through onHandleIntent. The local server answers every request
 * with feedStatus and feedBody. Before answering, it counts down feedRequested and waits on
 * feedReleased, so a test can hold an expansion mid-fetch. Manager bundles each podcast's static
 * playlist setter and getter, its status reader and four resource array ids, so one test body can
 * run against each podcast. A receiver records five broadcast kinds for all three podcasts, and
 * received() reduces them to their suffixes.
 */
package com.mivorio.dev603083.app839623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The playlist managers' jobs, driven by the intents the podcast screens send. Feeds are served by
 * a local server that the JVM's http proxy setting points the app's feed URLs at.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String EXTRA = "com.mivorio.dev603083.app839623.PlaylistManager.extra.";
  /**
   * Two items carry enclosures and one does not, and assertEpisodes expects 2 items, so an item
   * without audio is dropped; the first durations are 1:02:03 and 95, and the second item's
   * pubDate cannot be parsed.
   */
  private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
      + "<item><title>Episode 2</title><description>Second</description><pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate>"
      + "<itunes:author>Ann</itunes:author><itunes:duration>1:02:03</itunes:duration>"
      + "<enclosure url=\"http://media.example.com/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
      + "<item><title>Episode 1</title><description><![CDATA[<p>First</p>]]></description><pubDate>soon</pubDate>"
      + "<itunes:duration>95</itunes:duration><enclosure url=\"http://media.example.com/ep1.mp3\"/></item>"
      + "<item><title>No audio</title></item></channel></rss>";

  /** One podcast's manager, as its screens call it. */
  private static final class Manager {
    final String podcast;
    final Class<? extends IntentService> type;
    final Consumer<Playlist> setPlaylist;
    final Supplier<Playlist> getPlaylist;
    final Function<ContextWrapper, PlaylistStatus> status;
    /**
     * In order: track files, titles, descriptions and types, which expandIntent reads as indices 0
     * to 3.
     */
    final int[] arrays;

    Manager(String podcast, Class<? extends IntentService> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
        Function<ContextWrapper, PlaylistStatus> status, int... arrays) {
      this.podcast = podcast;
      this.type = type;
      this.setPlaylist = setPlaylist;
      this.getPlaylist = getPlaylist;
      this.status = status;
      this.arrays = arrays;
    }

    String action(String name) {
      return "com.mivorio.dev603083.app839623." + podcast + ".PlaylistManager." + name;
    }
  }

  private static final Manager M62 = new Manager("Podcast39962", Podcast39962_PlaylistManager.class,
      Podcast39962_PlaylistManager::setCurrentPlaylist, Podcast39962_PlaylistManager::getCurrentPlaylist,
      Podcast39962_PlaylistManager::readStatus, R.array.Podcast39962_track_files, R.array.Podcast39962_track_titles,
      R.array.Podcast39962_track_descriptions, R.array.Podcast39962_track_types);
  /**
   * This podcast uses a shared playlist, and M64 reads its status through getStatus instead of
   * readStatus.
   */
  private static final Manager M63 = new Manager("Podcast39963", Podcast39963_PlaylistManager.class,
      Podcast39963_PlaylistManager::setSharedPlaylist, Podcast39963_PlaylistManager::getSharedPlaylist,
      Podcast39963_PlaylistManager::readStatus, R.array.Podcast39963_track_files, R.array.Podcast39963_track_titles,
      R.array.Podcast39963_track_descriptions, R.array.Podcast39963_track_types);
  private static final Manager M64 = new Manager("Podcast39964", Podcast39964_PlaylistManager.class,
      Podcast39964_PlaylistManager::setCurrentPlaylist, Podcast39964_PlaylistManager::getCurrentPlaylist,
      Podcast39964_PlaylistManager::getStatus, R.array.Podcast39964_track_files, R.array.Podcast39964_track_titles,
      R.array.Podcast39964_track_descriptions, R.array.Podcast39964_track_types);

  private final Application context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private HttpServer server;
  /**
   * These are volatile because server threads read them while tests change them.
   */
  private volatile int feedStatus = 200;
  private volatile String feedBody = FEED;
  private volatile CountDownLatch feedRequested = new CountDownLatch(1);
  /**
   * A count of 0 lets responses through at once; the cancel test swaps in a latch of 1 to hold the
   * response.
   */
  private volatile CountDownLatch feedReleased = new CountDownLatch(0);

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      feedRequested.countDown();
      try {
        // Waits at most 5 seconds, so a held response cannot stall a test for longer.
        feedReleased.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = feedBody.getBytes(StandardCharsets.UTF_8);
      // Sends the body even for a non-200 status, such as the 404 case.
      exchange.sendResponseHeaders(feedStatus, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

    IntentFilter filter = new IntentFilter();
    for (Manager m : new Manager[] {M62, M63, M64}) {
      for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
        // Covers all five broadcast kinds of every manager, so any unexpected broadcast shows up
        // in received().
        filter.addAction(m.action("broadcast." + name));
      }
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }

  private IntentService service(Manager m) {
    // Created without a start command, so onHandleIntent and onStartCommand can be driven
    // separately.
    return Robolectric.buildService(m.type).create().get();
  }

  /** Runs the job on the calling thread, as the service's worker thread would. */
  private static void handle(IntentService service, Intent intent) {
    try {
      Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
      onHandleIntent.setAccessible(true);
      onHandleIntent.invoke(service, intent);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The broadcast names received since the last call. */
  private List<String> received() {
    // Idles first so pending local broadcasts are delivered before they are collected.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> names = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // Strips everything up to ".broadcast.", so an action ending in ".broadcast.ERROR" becomes
      // "ERROR".
      names.add(intent.getAction().replaceFirst(".*\\.broadcast\\.", ""));
    }
    broadcasts.clear();
    return names;
  }

  /** The EXPAND request of the podcast screen, with the empty list it hands over first. */
  private Intent expandIntent(Manager m) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    // The key ends with the digits after "Podcast": substring(7) of "Podcast39963" is "39963".
    builder.storageKey = m.podcast + "/podcast_playlist_839623_603083_" + m.podcast.substring(7);
    builder.itemClassName = "com.mivorio.dev603083.app839623." + m.podcast + "_Episode";
    // The empty list is installed first, and the EXPAND job then fills in that manager's playlist.
    m.setPlaylist.accept(builder.build());
    return new Intent(m.action("action.EXPAND"), null, context, m.type)
        .putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
        .putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1])
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3])
        .putExtra(EXTRA + "FILENAME", m.podcast + "_playlist.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private Intent loadIntent(Manager m, long maxAgeMillis) {
    return new Intent(m.action("action.LOAD"), null, context, m.type)
        .putExtra(EXTRA + "FILENAME", m.podcast + "_playlist.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
  }

  private static void assertEpisodes(Playlist playlist) {
    assertEquals(2, playlist.size());
    AudioItem second = playlist.getItem(0);
    assertEquals("Episode 2", second.title);
    assertEquals("Second", second.description);
    assertEquals("http://media.example.com/ep2.mp3", second.uri);
    assertEquals("Tue, 02 Jan 2024 10:00:00 +0000", second.pubDate);
    assertEquals(1704189600000L, DateParser.parse(second.pubDate).getTime());
    assertEquals("Ann", second.author);
    // 1:02:03 becomes 1*3600 + 2*60 + 3 = 3723 seconds.
    assertEquals(3723, second.duration);
    assertTrue(second.isDownloadable());
    AudioItem first = playlist.getItem(1);
    assertEquals("<p>First</p>", first.description);
    assertEquals("http://media.example.com/ep1.mp3", first.uri);
    // The unparseable pubDate is stored as null.
    assertNull(first.pubDate);
    assertEquals(95, first.duration);
  }

  @Test
  public void expandFetchesTheFeedSavesItAndLoadReadsItBack() throws Exception {
    handle(service(M63), expandIntent(M63));
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
    Playlist expanded = Podcast39963_PlaylistManager.getSharedPlaylist();
    assertEpisodes(expanded);
    assertEquals(PlaylistStatus.SAVED, Podcast39963_PlaylistManager.readStatus(context));

    handle(service(M63), Podcast39963_PlaylistManager.createLoadIntent(context, "Podcast39963_playlist.json"));
    assertEquals(List.of("PLAYLIST_LOADED"), received());
    Playlist loaded = Podcast39963_PlaylistManager.getSharedPlaylist();
    // The load builds a new object with the same content as the expanded list.
    assertTrue(loaded != expanded && loaded.isSameAs(expanded));
    assertEpisodes(loaded);
    assertEquals(PlaylistStatus.FRESH, Podcast39963_PlaylistManager.readStatus(context));

    // A copy older than the accepted age is not used.
    Thread.sleep(5);
    handle(service(M63), loadIntent(M63, 1));
    assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
    assertEquals(PlaylistStatus.STALE, Podcast39963_PlaylistManager.readStatus(context));
  }

  @Test
  public void theOtherManagersExpandSaveAndLoadAlike() {
    for (Manager m : new Manager[] {M62, M64}) {
      handle(service(m), expandIntent(m));
      assertEquals(m.podcast, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
      handle(service(m), loadIntent(m, 0));
      assertEquals(m.podcast, List.of("PLAYLIST_LOADED"), received());
      assertEpisodes(m.getPlaylist.get());
    }
  }

  @Test
  public void theAudioServiceWaitingForTheListGetsTheExpandedOne() {
    // Gives each AudioService a cache service to bind to.
    shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
        Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    for (Manager m : new Manager[] {M62, M63, M64}) {
      ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
      Intent expand = expandIntent(m);
      // The play request names the ID of the empty list expandIntent has just installed, so the
      // audio service waits for that list.
      audio.get().onStartCommand(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class)
          .putExtra(AudioService.EXTRA_PLAYLIST_ID, m.getPlaylist.get().id), 0, 1);
      handle(service(m), expand);
      // Idling here delivers the expansion's result to the waiting audio service; the names
      // themselves are not checked.
      received();
      assertEquals(m.podcast, 2, audio.get().getPlaylist().size());
      audio.destroy();
    }
  }

  @Test
  public void loadWithoutSavedFileIsNotLoaded() {
    handle(service(M63), loadIntent(M63, 0));
    assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
    assertEquals(PlaylistStatus.NOT_FOUND, Podcast39963_PlaylistManager.readStatus(context));
  }

  @Test
  public void unreadableSavedFileEndsInErrorLoading() throws Exception {
    for (Manager m : new Manager[] {M62, M63, M64}) {
      try (OutputStream out = context.openFileOutput(m.podcast + "_playlist.json", Context.MODE_PRIVATE)) {
        // Content that is not a playlist, so every manager fails reading it.
        out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
      }
      handle(service(m), loadIntent(m, 0));
      assertEquals(m.podcast, List.of("PLAYLIST_NOT_LOADED"), received());
      assertEquals(m.podcast, PlaylistStatus.ERROR_LOADING, m.status.apply(context));
    }
    assertFalse(Podcast39962_PlaylistManager.isLoadingOrExpanding(context));
    assertFalse(Podcast39963_PlaylistManager.isLoadingOrExpanding(context));
    // The loading flags are cleared after the failure; M64 offers isLoading instead of
    // isLoadingOrExpanding.
    assertFalse(Podcast39964_PlaylistManager.isLoading(context));
  }

  @Test
  public void cancelDuringExpandEndsCancelledWithoutExpanding() throws Exception {
    // A latch of 1 holds the feed response until the test releases it.
    feedReleased = new CountDownLatch(1);
    IntentService service = service(M63);
    Intent expand = expandIntent(M63);
    Thread worker = new Thread(() -> handle(service, expand));
    worker.start();
    // Once the request arrives, the expansion is known to be mid-fetch, and all three in-progress
    // flags must be set.
    assertTrue(feedRequested.await(5, TimeUnit.SECONDS));
    assertTrue(Podcast39963_PlaylistManager.isExpanding(context));
    assertTrue(Podcast39963_PlaylistManager.isLoadingOrExpanding(context));
    assertTrue(Podcast39963_PlaylistManager.isSavingOrExpanding(context));

    // The cancel goes to the same instance through onStartCommand while onHandleIntent blocks on
    // the worker thread.
    service.onStartCommand(new Intent(M63.action("action.CANCEL"), null, context, M63.type), 0, 2);
    feedReleased.countDown();
    worker.join(5000);

    assertEquals(List.of("ERROR"), received());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast39963_PlaylistManager.readStatus(context));
    assertFalse(Podcast39963_PlaylistManager.isLoadingOrExpanding(context));
    // The shared playlist is still the empty list that expandIntent installed.
    assertEquals(0, Podcast39963_PlaylistManager.getSharedPlaylist().size());
  }

  @Test
  public void expandAfterCancelReportsOneError() {
    for (Manager m : new Manager[] {M62, M63, M64}) {
      IntentService service = service(m);
      // A cancel received before the job still makes the following expand end with one ERROR and a
      // CANCELLED_EXPANDING status.
      service.onStartCommand(new Intent(m.action("action.CANCEL"), null, context, m.type), 0, 1);
      handle(service, expandIntent(m));
      assertEquals(m.podcast, List.of("ERROR"), received());
      assertEquals(m.podcast, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(context));
    }
  }

  @Test
  public void failingFeedEndsInErrorExpanding() {
    // Three failing fetches in turn: a 404, an HTML page, and plain text that is not a feed; each
    // ends in ERROR, and the last leaves ERROR_EXPANDING with the expanding flag cleared.
    feedStatus = 404;
    handle(service(M63), expandIntent(M63));
    feedStatus = 200;
    feedBody = "<html><body>Moved</body></html>";
    handle(service(M63), expandIntent(M63));
    feedBody = "no feed";
    handle(service(M63), expandIntent(M63));

    assertEquals(List.of("ERROR", "ERROR", "ERROR"), received());
    assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast39963_PlaylistManager.readStatus(context));
    assertFalse(Podcast39963_PlaylistManager.isExpanding(context));
  }
}
