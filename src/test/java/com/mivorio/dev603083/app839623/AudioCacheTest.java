/*
 * Exercises the audio cache service under Robolectric, with a local HTTP server standing in for
 * the podcast host. For most paths the server returns a fixed byte array. It returns a 404 for one
 * path and an HTML content type for another, and on a third it holds the body after 1000 bytes
 * until a latch is released. startCache builds and binds the service and registers one receiver
 * that records broadcasts, status strings and the download notification's progress. It then drains
 * the started IntentServices by calling their onHandleIntent on the test thread. Tests send
 * download, delete and cancel intents, run the resulting jobs, and check broadcasts, states, files
 * under the cache path and the saved cache file.
 */
package com.mivorio.dev603083.app839623;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads and the audio cache, driven through AudioCacheService's intents and binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Requests to this host reach the local server because setUp points the JVM's http proxy
   * properties at it; the server then sees the path, such as /ep1.mp3.
   */
  private static final String HOST = "http://podcast.example";
  private static final String EPISODE = HOST + "/ep1.mp3";
  /**
   * Only the length matters to the server, which declares 100000 bytes and sends them in two
   * writes; the downloaded file is compared byte for byte with this array.
   */
  private static final byte[] AUDIO = new byte[100000];

  /**
   * Holds the slow response after its first 1000 bytes; tearDown counts it down so a waiting
   * handler thread does not sit out its full 10 seconds.
   */
  private final CountDownLatch slowRelease = new CountDownLatch(1);
  private final List<Intent> broadcasts = new ArrayList<>();
  private final List<String> states = new ArrayList<>();
  private Application app;
  private HttpServer server;
  private ExecutorService serverThreads;
  private ServiceController<AudioCacheService> controller;
  /**
   * Stays -1 until a progress broadcast arrives, then holds the EXTRA_PROGRESS the download
   * notification showed at that moment.
   */
  private int notifiedProgress = -1;
  /**
   * startCache can run twice in one test, as in the save-and-reload test, and this flag keeps the
   * receiver from being registered twice and recording each broadcast twice.
   */
  private boolean recording;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Downloads need mounted external storage; withoutStorageNoDownloadStarts switches the state
    // to removed after the service has started.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system choose a free port, which is read back below for the proxy setting.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      try {
        if (path.equals("/missing.mp3")) {
          // A length of -1 sends the 404 with no body.
          exchange.sendResponseHeaders(404, -1);
        } else {
          // Only /page.mp3 is served as text/html, which the download rejects with the
          // "Unacceptable content-type." message checked in
          // failingDownloadsBroadcastErrorWithTheirMessage.
          exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
          // The full length is declared up front, so the final notified progress can be checked
          // against 100000.
          exchange.sendResponseHeaders(200, AUDIO.length);
          OutputStream out = exchange.getResponseBody();
          // The first 1000 bytes are flushed on their own, so the client can report progress 1000
          // before the slow path blocks; the cancel test waits for exactly that value.
          out.write(AUDIO, 0, 1000);
          out.flush();
          if (path.equals("/slow.mp3")) {
            // Waits at most 10 seconds; if the client has gone by the time the rest is written,
            // the write throws and the catch below absorbs it.
            slowRelease.await(10, TimeUnit.SECONDS);
          }
          out.write(AUDIO, 1000, AUDIO.length - 1000);
        }
      } catch (Exception e) {
        // the client went away (cancelled download)
      }
      // Closed on every path, including the 404 and a failed write.
      exchange.close();
    });
    // Each exchange gets its own thread, so a blocked slow response does not hold up the other
    // requests.
    serverThreads = Executors.newCachedThreadPool();
    server.setExecutor(serverThreads);
    server.start();
    // Routes the app's plain HTTP connections to the local server; tearDown clears both properties
    // again.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  @After
  public void tearDown() {
    slowRelease.countDown();
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
    // shutdownNow interrupts any handler still blocked on the latch.
    serverThreads.shutdownNow();
    // Passing null for the cache file name keeps the next test from starting with this test's
    // registered cache.
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /** Starts and binds the cache service as the screens do, and runs the loads it starts. */
  private AudioCacheService startCache() throws Exception {
    // The same ACTION_START intent is used for both the start command and the bind below.
    Intent start = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
    controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
    if (!recording) {
      recording = true;
      // One filter covers the downloader's progress action and the five cache actions;
      // CATEGORY_DEFAULT is added so intents carrying that category still match.
      IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
      for (String action : new String[] {AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
          AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_ERROR}) {
        filter.addAction(action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          broadcasts.add(intent);
          if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
            states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
          } else if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reading the notification at each progress broadcast makes notifiedProgress follow
            // what the user would see, ending at 100000 for a complete download.
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            notifiedProgress = n.extras.getInt(Notification.EXTRA_PROGRESS);
          }
        }
      }, filter);
    }
    // The binder returned by onBind carries a reference to the service, which is how the test
    // reaches the same instance the screens would bind to.
    AudioCacheService service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
    service.selectFile("audio_cache.dat");
    // Called on every start, as the screens do; aPodcastsOldCacheFileIsMergedInOnce writes this
    // old file beforehand and relies on this call to merge it.
    service.mergeAndDelete("Podcast39962_cache.dat");
    // Runs the jobs the start and the calls above queued, so each test begins with them finished.
    runStarted();
    return service;
  }

  private void idle() {
    // Runs the tasks due now on the main looper, which is where local broadcasts and posted work
    // are delivered.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the work of every IntentService started so far, and of those that work starts. */
  private void runStarted() throws Exception {
    Intent intent;
    // Idles first so pending starts are recorded, takes one started intent at a time, and idles
    // again after each job so its broadcasts are delivered and any services it starts join the
    // queue; the loop ends once the queue is empty.
    for (idle(); (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      // Starts of other services, such as the ACTION_START of AudioCacheService itself, are only
      // taken off the queue and not run.
      if (IntentService.class.isAssignableFrom(type)) {
        ServiceController<? extends IntentService> service =
            Robolectric.buildService(type.asSubclass(IntentService.class), intent).create();
        handle(service.get(), intent);
        service.destroy();
      }
    }
  }

  private static void handle(IntentService service, Intent intent) throws Exception {
    // onHandleIntent is protected, so it is looked up on IntentService and made accessible; invoke
    // still dispatches to the subclass override and runs it synchronously on the calling thread.
    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(service, intent);
  }

  private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // Polls for about 5 seconds (500 tries of 10 ms), idling the main looper each time so
    // broadcasts from background threads arrive; the assertion after the loop fails the test on
    // timeout.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  private Intent lastBroadcast(String action, String uri) {
    // Keeps overwriting the match, so the last broadcast for that action and URI wins; returns
    // null if there is none.
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (action.equals(intent.getAction()) && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
        found = intent;
      }
    }
    return found;
  }

  private Intent downloadIntent(String uri) {
    Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    return intent;
  }

  @Test
  public void downloadGoesQueuedDownloadingDownloadedIntoTheCacheFolder() throws Exception {
    AudioCacheService service = startCache();
    // Start id 2 follows the 1 that startCache used.
    service.onStartCommand(downloadIntent(EPISODE), 0, 2);
    runStarted();

    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
    // The last notified progress equals the full 100000 bytes.
    assertEquals(AUDIO.length, notifiedProgress);
    assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED, EPISODE));
    assertTrue(service.hasCachedFile(EPISODE));
    File file = new File(service.getFilePath(EPISODE));
    // The file sits directly in the cache directory, not in a subfolder.
    assertEquals(new File(service.getCachePath()), file.getParentFile());
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void downloadWithAutoplaySendsItsPendingIntentAtTheEnd() throws Exception {
    AudioCacheService service = startCache();
    Intent intent = downloadIntent(EPISODE);
    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
    // Broadcasts sent through LocalBroadcastManager are not recorded by the application shadow, so
    // the first recorded broadcast is expected to be this pending intent's.
    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
        PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
    service.onStartCommand(intent, 0, 2);
    runStarted();

    assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void theDownloadNotificationGoesWhenADownloadStartedBeforeARestartEnds() throws Exception {
    // This first instance gets no start command and no receiver, and it is destroyed before its
    // downloader job runs; the queued job is then run by startCache's runStarted alongside the
    // fresh instance.
    ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
    first.get().selectFile("audio_cache.dat");
    first.get().onStartCommand(downloadIntent(EPISODE), 0, 1);
    first.destroy();
    AudioCacheService fresh = startCache();

    assertTrue(fresh.hasCachedFile(EPISODE));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification the first instance started must be gone once the download finishes under
    // the new instance.
    assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void cancelledDownloadBroadcastsCancelledAndLeavesNoFile() throws Exception {
    String slow = HOST + "/slow.mp3";
    AudioCacheService service = startCache();
    service.onStartCommand(downloadIntent(slow), 0, 2);
    // Delivers the download start without running it, so the downloader can be built by hand and
    // kept for the cancel below.
    idle();
    Intent request = shadowOf(app).getNextStartedService();
    ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
    // The download blocks in the server's slow path, so it runs on its own thread while the test
    // thread sends the cancel.
    Thread worker = new Thread(() -> {
      try {
        handle(downloader.get(), request);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    worker.start();
    // Progress 1000 means the first write has arrived and the download is now waiting on the
    // server.
    waitFor(() -> notifiedProgress == 1000);

    service.cancelDownload(slow);
    // The cancel intent that cancelDownload started is handed to the running downloader's
    // onStartCommand directly; queued as a normal job, it would run only after the current
    // download ended.
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // Releases the server so the blocked transfer can end, then gives the worker up to 10 seconds
    // to finish.
    slowRelease.countDown();
    worker.join(10000);
    runStarted();

    assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_CANCELLED, slow));
    assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(slow));
    assertFalse(service.hasCachedFile(slow));
    // No partial file is left in the cache directory.
    assertEquals(0, new File(service.getCachePath()).list().length);
    downloader.destroy();
  }

  @Test
  public void deletingADownloadedEpisodeRemovesItsFileAndResetsItsState() throws Exception {
    AudioCacheService service = startCache();
    service.onStartCommand(downloadIntent(EPISODE), 0, 2);
    runStarted();
    File file = new File(service.getFilePath(EPISODE));

    Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class);
    delete.putExtra(AudioCacheService.EXTRA_FROM_URI, EPISODE);
    service.onStartCommand(delete, 0, 3);
    // The delete completes asynchronously, so the test waits for its broadcast instead of relying
    // on runStarted.
    waitFor(() -> lastBroadcast(AudioCacheService.BROADCAST_DELETED, EPISODE) != null);

    assertFalse(file.exists());
    assertFalse(service.hasCachedFile(EPISODE));
    assertEquals(CacheItem.CacheState.NONE, service.getStatus(EPISODE));
  }

  @Test
  public void statesAndPositionsSurviveASaveAndAFreshServiceLoadingTheCacheFile() throws Exception {
    AudioCacheService service = startCache();
    service.setProgress(EPISODE, 4200);
    service.setStatus(EPISODE, CacheItem.CacheState.PAUSED);
    // Starts the saver service, which runStarted then runs to write the cache file.
    AudioCacheService.requestSave(app, service);
    runStarted();
    controller.destroy();
    // Clearing the registration before the fresh start means the values checked below must come
    // back from the saved file.
    AudioCacheService.registerCache("audio_cache.dat", null);

    AudioCacheService fresh = startCache();
    assertEquals(CacheItem.CacheState.PAUSED, fresh.getStatus(EPISODE));
    assertEquals(4200, fresh.getProgress(EPISODE));
  }

  @Test
  public void aChangeMadeWhileTheSaverWritesIsSavedByTheNextSave() throws Exception {
    AudioCacheService service = startCache();
    service.setStatus(EPISODE, CacheItem.CacheState.PAUSED);
    AudioCacheService.requestSave(app, service);
    Intent save = shadowOf(app).getNextStartedService();
    // Runs the first save directly and synchronously; the short sleep puts the second change apart
    // in time from it.
    handle(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
    Thread.sleep(5);
    service.setStatus(EPISODE, CacheItem.CacheState.STOPPED);
    idle();
    AudioCacheService.requestSave(app, service);
    runStarted();

    // A separate map reads the written file, so the check does not go through the service.
    AudioCacheMap saved = new AudioCacheMap(16, null);
    try (InputStream in = app.openFileInput("audio_cache.dat")) {
      saved.read(in);
    }
    assertEquals(CacheItem.CacheState.STOPPED, saved.getState(EPISODE));
  }

  @Test
  public void aPodcastsOldCacheFileIsMergedInOnce() throws Exception {
    AudioCacheMap old = new AudioCacheMap(16, null);
    // The old file holds position 3000 and STOPPED for the same episode URI, which startCache's
    // merge must carry into the service's cache.
    old.setPosition(EPISODE, 3000, CacheItem.CacheState.STOPPED);
    try (FileOutputStream out = app.openFileOutput("Podcast39962_cache.dat", Context.MODE_PRIVATE)) {
      old.write(out);
    }

    AudioCacheService service = startCache();
    assertEquals(CacheItem.CacheState.STOPPED, service.getStatus(EPISODE));
    assertEquals(3000, service.getProgress(EPISODE));
    // The merge deletes the old file, and the test polls because the deletion can finish after
    // startCache returns.
    waitFor(() -> !app.getFileStreamPath("Podcast39962_cache.dat").exists());
    service.mergeAndDelete("Podcast39962_cache.dat");
    // With the old file gone, a second merge request starts no job.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void failingDownloadsBroadcastErrorWithTheirMessage() throws Exception {
    AudioCacheService service = startCache();
    String missing = HOST + "/missing.mp3";
    String page = HOST + "/page.mp3";
    service.onStartCommand(downloadIntent(missing), 0, 2);
    // Two failing downloads with start ids 2 and 3; runStarted runs both.
    service.onStartCommand(downloadIntent(page), 0, 3);
    runStarted();

    assertEquals("HTTP 404 Not Found",
        lastBroadcast(AudioCacheService.BROADCAST_ERROR, missing).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    assertEquals("Unacceptable content-type.",
        lastBroadcast(AudioCacheService.BROADCAST_ERROR, page).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
    // The rejected HTML response leaves no cached file.
    assertFalse(service.hasCachedFile(page));
  }

  @Test
  public void withoutStorageNoDownloadStarts() throws Exception {
    AudioCacheService service = startCache();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

    // With storage removed, download returns false at once, starts no service and leaves the state
    // at NONE.
    assertFalse(service.download(EPISODE, false));
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(CacheItem.CacheState.NONE, service.getStatus(EPISODE));
  }
}
