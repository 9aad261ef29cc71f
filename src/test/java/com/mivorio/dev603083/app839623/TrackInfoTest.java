/*
 * Three Robolectric tests drive the metadata tasks and the ringtone service. Each test queues the
 * fake answers first: retriever metadata, a local HTTP server used as proxy, or a local broadcast
 * receiver. Then it runs the code and checks what arrived. Callbacks append to the shared results
 * list. finish blocks on a task and then drains the main looper, so results only holds the
 * callbacks once it returns.
 */
package com.mivorio.dev603083.app839623;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Callback arguments are kept in arrival order, and the assertions index into them. JUnit makes
   * a new instance for each test, so the list starts empty every time.
   */
  private final List<Object> results = new ArrayList<>();

  private final TrackInfoCallback tags = new TrackInfoCallback() {
    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
      results.add(trackInfo);
    }
  };

  /**
   * get() only waits for the background work; idling the main looper then runs what the task
   * posted there. Without it the listeners would not have been called yet.
   */
  private void finish(AsyncTask<?, ?, ?> task) throws Exception {
    task.get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void fileTagsComeBackAndFillTheScreensDialog() throws Exception {
    // The shadow keys a descriptor by its number, which the JVM hides: name it here instead.
    DataSource.setFileDescriptorTransform((fd, offset) -> "ep1.mp3");
    // The temp file only provides a real descriptor to open; its content is never read.
    File file = File.createTempFile("episode", ".mp3");
    AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
    // Built from the same descriptor, this DataSource resolves through the transform above to
    // "ep1.mp3", the key the shadow looks up for this descriptor.
    DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    String url = "http://podcast.example/ep2.mp3";
    // The remote source is keyed by URL with an empty header map, and only artist is registered
    // for it.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");

    // The list screen needs no playlist for its track info dialog (its feed load is only a queued service command);
    // it binds its own player and cache services while it starts.
    System.setProperty("robolectric.bindRealServices", "true");
    Podcast39962 screen = Robolectric.buildActivity(Podcast39962.class).setup().get();
    // The property is cleared right after the build, so only the activity's startup binds real
    // services.
    System.clearProperty("robolectric.bindRealServices");
    // "Episode One" is the first field expected in the dialog, and no title tag is registered, so
    // the shown title comes from this item.
    AudioItem item = new AudioItem(AudioItem.Type.FILE, "ep1.mp3", "Episode One", "");

    finish(new AssetMetadataTask(new FileTrackInfoListener(screen, item)).execute(afd));
    finish(new RemoteMetadataTask(tags).execute(url));

    Dialog dialog = ShadowDialog.getLatestDialog();
    StringBuilder shown = new StringBuilder();
    // Joining the fields with '|' checks their order, and also an empty field, in one comparison.
    for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
      shown.append(((TextView) dialog.findViewById(id)).getText()).append('|');
    }
    assertEquals("Episode One|Artist|Album|1999|", shown.toString());
    assertEquals("Remote", ((TrackInfo) results.get(0)).artist);
  }

  @Test
  public void streamHeadersComeBackAndAnHtmlPageIsAnError() throws Exception {
    // Port 0 lets the system pick a free port, which is read back for the proxy setting.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body;
      if (exchange.getRequestURI().getPath().equals("/live")) {
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().add("icy-br", "128");
        // Like a Shoutcast server, it puts the song into the stream only when asked to.
        if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
          exchange.getResponseHeaders().add("icy-metaint", "4");
        }
        byte[] meta = "StreamTitle='Song A';".getBytes(StandardCharsets.UTF_8);
        // The body is 4 audio bytes, matching icy-metaint 4, then a length byte of 2. Because 2 ×
        // 16 = 32, the next 32 bytes hold the 21-byte StreamTitle text padded with zeros, 37 bytes
        // in all.
        body = new byte[4 + 1 + 32];
        body[4] = 2;
        System.arraycopy(meta, 0, body, 5, meta.length);
      } else {
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        body = "<html><body>Not a stream</body></html>".getBytes(StandardCharsets.UTF_8);
      }
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // With the server as HTTP proxy, requests to radio.example reach it, and getPath() still
    // yields /live or /page.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    try {
      ShoutcastInfoListener listener = new ShoutcastInfoListener() {
        @Override
        public void onShoutcastInfoLoaded(ShoutcastInfo info) {
          results.add(info);
        }

        @Override
        public void onError(String uri, int code) {
          results.add(uri + " " + code);
        }
      };
      finish(new MetadataLoadTask(listener).execute("http://radio.example/live"));
      finish(new MetadataLoadTask(listener).execute("http://radio.example/page"));
    } finally {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop(0);
    }

    ShoutcastInfo info = (ShoutcastInfo) results.get(0);
    assertEquals("Song A 1 128", info.getSongTitle() + " " + info.streamStatus + " " + info.bitrate);
    assertEquals("http://radio.example/page " + MetadataLoadTask.ERROR_HTML_PAGE, results.get(1));
    // Two executions give three results: for the HTML page the error callback comes first, then
    // the shared empty info instance.
    assertSame(ShoutcastInfo.empty(), results.get(2));
  }

  @Test
  public void setRingtoneServiceSetsTheDefaultOrAnswersError() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    final List<String> answers = new ArrayList<>();
    IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
    filter.addAction(SetRingtoneService.ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        answers.add(intent.getAction());
      }
    }, filter);

    // Three known bytes are written so the new default notification sound can be compared by
    // content below.
    File episode = File.createTempFile("episode", ".mp3");
    try (FileOutputStream out = new FileOutputStream(episode)) {
      out.write(new byte[] {1, 2, 3});
    }
    sendTo(new AudioItem(AudioItem.Type.FILE, episode.getPath(), "Episode", ""), null, RingtoneManager.TYPE_NOTIFICATION);
    // The path does not exist, so this second call is expected to broadcast ERROR.
    sendTo(new AudioItem(AudioItem.Type.FILE, episode.getPath() + ".missing", "Gone", ""), null, RingtoneManager.TYPE_RINGTONE);
    // LocalBroadcastManager delivers through the main looper, so the receiver only fills answers
    // after this idle.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), answers);
    Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    try (InputStream in = app.getContentResolver().openInputStream(notification)) {
      assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
    }
  }

  private void sendTo(AudioItem item, String folder, int type) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
    intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
    intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
    intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
    // onHandleIntent is called directly on this thread rather than through the service's worker,
    // so each request has finished before sendTo returns.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
  }
}
