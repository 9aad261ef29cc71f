/*
 * Drives the playback service through its start-command intents, with shadowed media players
 * standing in for real playback. Each episode URI is registered with a 10000 ms duration and a 200
 * ms preparation delay, and a created cache service is supplied as the binder for
 * AudioCacheService. A local receiver records state, position, track and error broadcasts, and
 * events() condenses the state and track ones into strings and clears the list. Time moves only
 * when a test calls idle, which advances the main looper's clock and runs the due preparation,
 * position and completion callbacks. The expected event lists therefore depend on how far each
 * test moves the clock.
 */
package com.mivorio.dev603083.app839623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Media info is keyed by data source, so these must be the same strings the playlist below is
   * built from.
   */
  private static final String[] URIS = {"http://podcast.test/ep1.mp3", "http://podcast.test/ep2.mp3", "http://podcast.test/ep3.mp3"};
  private static final int DURATION = 10000;

  private Application app;
  private AudioCacheService cacheService;
  private AudioService service;
  private Playlist playlist;
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    for (String uri : URIS) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 200));
    }
    cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    cacheService.selectFile("audio_cache.dat");
    // AudioService's bind to AudioCacheService receives this binder, so positions it saves can be
    // read back through cacheService.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));

    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      // The test receives these four playback broadcasts, all under the same action prefix.
      filter.addAction("com.mivorio.dev603083.app839623.broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

    playlist = new Playlist.PlaylistBuilder("Podcast39962/podcast_playlist_839623_603083_39962", "Podcast")
        .addTracks(URIS, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""}, new String[] {"url", "url", "url"}).build();
    // Bound and armed as the list screen does it.
    service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
        .onBind(new Intent(AudioService.ACTION_START))).serviceReference.get();
    // Runs the tasks queued by creation and binding before the playlist is set.
    idle(0);
    service.setPlaylist(playlist);
    // Player type 2 is also sent as the PLAYER_TYPE extra whenever command passes a track index.
    service.playerType = 2;
    service.setUpdatesEnabled(true);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  private void idle(long ms) {
    // Advances the looper clock by ms and runs every task that comes due; idle(0) runs only what
    // is due now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * A trackIndex or seekTo of -1 leaves that extra out; PLAYER_TYPE is added only together with a
   * track index.
   */
  private void command(String action, int trackIndex, int seekTo) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    if (trackIndex >= 0) {
      intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
    }
    if (seekTo >= 0) {
      intent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekTo);
    }
    service.onStartCommand(intent, 0, 1);
  }

  /** "STATE:uri" for each STATE_CHANGED, "TRACK:index" for each TRACK_CHANGED, then cleared. */
  private List<String> events() {
    List<String> events = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith("STATE_CHANGED")) {
        // The state broadcast carries the current AudioItem as a parcelable, and its uri names the
        // episode in the event string.
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev603083.app839623.extra.CURRENT_ITEM");
        events.add(intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATE") + ":" + item.uri);
      } else if (intent.getAction().endsWith("TRACK_CHANGED")) {
        events.add("TRACK:" + intent.getIntExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", -1));
      }
    }
    broadcasts.clear();
    return events;
  }

  @Test
  public void playsPausesResumesAndStopsAnEpisode() {
    command(service.getPlayAction(), 1, -1);
    // 3000 ms covers the 200 ms preparation, so playing has begun and about 2800 ms of the track
    // have played.
    idle(3000);
    assertEquals(List.of("TRACK:1", "Preparing:" + URIS[1], "Playing:" + URIS[1]), events());
    assertEquals(1, service.currentTrackIndex);

    command(service.getPauseAction(), -1, -1);
    // Read at once after the pause: preparation ended at about 200 ms of the 3000, so the position
    // is about 2800, above the 2000 checked below.
    int pausedAt = service.getCurrentPosition();
    idle(2000);
    assertEquals(List.of("Paused:" + URIS[1]), events());
    assertTrue(pausedAt > 2000);
    // Pausing stores the position in the cache service.
    assertEquals(pausedAt, cacheService.getProgress(URIS[1]));

    command(service.getPlayAction(), 1, -1);
    idle(0);
    // A second play of the same track resumes it, emitting only Playing, with no TRACK or
    // Preparing, and keeps the paused position.
    assertEquals(List.of("Playing:" + URIS[1]), events());
    assertEquals(pausedAt, service.getCurrentPosition());

    command(service.getStopAction(), -1, -1);
    idle(0);
    assertEquals(List.of("Stopped:" + URIS[1]), events());
    // After stop the now-playing text falls back to the no_track string.
    assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
  }

  @Test
  public void startsAtSeekToAndReportsTheMovingPosition() {
    // Starts track 0 at 5000 ms; over 2500 ms the test expects reports one second apart, at 5000,
    // 6000 and 7000.
    command(service.getPlayAction(), 0, 5000);
    idle(2500);
    List<Integer> positions = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith("POSITION_CHANGED")) {
        assertEquals(URIS[0], intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILE"));
        positions.add(intent.getIntExtra("com.mivorio.dev603083.app839623.extra.SEEK_POSITION", -1));
      }
    }
    assertEquals(List.of(5000, 6000, 7000), positions);
  }

  @Test
  public void endOfTrackFollowsTheRepeatMode() {
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    command(service.getPlayAction(), 1, -1);
    // With OFF, track 1 ends at about 10200 ms, within the first 10500, and play moves on to track
    // 2; the second idle ends track 2, which is last, so play stops.
    idle(DURATION + 500);
    idle(DURATION + 500);
    assertEquals(List.of("TRACK:1", "Preparing:" + URIS[1], "Playing:" + URIS[1], "TRACK:2", "Preparing:" + URIS[2], "Playing:" + URIS[2], "Stopped:" + URIS[2]), events());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // With ONE_TRACK, the end of track 2 restarts the same track, so its TRACK, Preparing and
    // Playing events repeat.
    command(service.getPlayAction(), 2, -1);
    idle(DURATION + 500);
    assertEquals(List.of("TRACK:2", "Preparing:" + URIS[2], "Playing:" + URIS[2], "TRACK:2", "Preparing:" + URIS[2], "Playing:" + URIS[2]), events());

    // Switching to ALL_TRACKS while the repeat plays makes the end of the last track wrap to index
    // 0.
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    idle(DURATION + 500);
    assertEquals(List.of("TRACK:0", "Preparing:" + URIS[0], "Playing:" + URIS[0]), events());
  }

  @Test
  public void nextAndPreviousMoveThroughTheList() {
    command(service.getPlayAction(), 0, -1);
    // Next and previous change currentTrackIndex immediately, before any time passes: 0, then 1,
    // then 2, then back to 1.
    command(service.getNextAction(), -1, -1);
    assertEquals(1, service.currentTrackIndex);
    command(service.getNextAction(), -1, -1);
    command(service.getPreviousAction(), -1, -1);
    // 500 ms lets the chosen track finish its 200 ms preparation and start playing.
    idle(500);
    assertEquals(1, service.currentTrackIndex);
    assertEquals(URIS[1], service.getCurrentItem().uri);
    assertTrue(service.isPlaying());
  }

  @Test
  public void aSourceThatFailsToPrepareEndsStoppedWithAnError() {
    // Never prepared; the player reports an I/O error instead.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), new ShadowMediaPlayer.MediaInfo(DURATION, -1));
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // Collects the shadow of each player the service creates, so the test can raise an error on
    // it.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    command(service.getPlayAction(), 2, -1);
    // The -1 delay never prepares, so the error listener is fired by hand with an I/O error.
    players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    idle(0);
    // The ERROR broadcast comes second to last, just before the final Stopped state broadcast.
    assertEquals("com.mivorio.dev603083.app839623.broadcast.ERROR", broadcasts.get(broadcasts.size() - 2).getAction());
    assertEquals(List.of("TRACK:2", "Preparing:" + URIS[2], "Stopped:" + URIS[2]), events());
    assertTrue(service.isStopped());
  }

  @Test
  public void downloadAndPlayIntentLoadsTheListThenPlaysTheCachedFile() throws Exception {
    // With no playlist, the play request below has to load one first.
    service.setPlaylist(null);
    String path = cacheService.getCachePath() + "/ep2.mp3";
    // Registers a cached file name and retention for episode 2, and media info for its local path,
    // so the player can prepare the cached copy instead of the stream.
    AudioCacheService.getCache("audio_cache.dat").setFileName(URIS[1], "ep2.mp3");
    cacheService.setRetained(URIS[1], true);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(DURATION, 200));

    Intent load = new Intent("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.action.LOAD");
    // The load intent is addressed to the podcast's playlist manager by class name and handed to
    // the player as a PendingIntent.
    load.setClassName(app, "com.mivorio.dev603083.app839623.Podcast39962_PlaylistManager");
    Intent play = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, app, AudioService.class);
    play.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", 1);
    play.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
    play.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_ID", playlist.id);
    play.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_MANAGER_PREFIX", "com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.");
    play.putExtra("com.mivorio.dev603083.app839623.extra.TITLE", "Two");
    play.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
    // Clearing started services ensures the next one taken is the play intent sent through its
    // PendingIntent.
    shadowOf(app).clearStartedServices();
    PendingIntent.getService(app, 8, play, PendingIntent.FLAG_IMMUTABLE).send();
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

    // Lacking the list, the service fires the load intent and shows the TITLE extra as its
    // now-playing text.
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    assertEquals("Two", service.getNowPlayingText());
    // Handing the loaded list over resumes the pending play, which then uses the cached file.
    AudioService.onPlaylistLoaded(playlist);
    idle(500);
    assertEquals(List.of("TRACK:1", "Preparing:" + URIS[1], "Playing:" + URIS[1]), events());
    assertTrue(service.isPlayingCachedFile());
  }
}
