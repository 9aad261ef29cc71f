package com.mivorio.dev603083.app839623;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: a downloaded episode from its cached file,
 * a bundled asset from the playlist's audio folder, anything else from its uri. It is started with
 * the audio.action.* commands and bound by the podcast screens, and tells them what it does with
 * the broadcast.* local broadcasts. At the end of a track it moves on by the playlist's repeat mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /** Broadcast in extra.STATE by name; the screens parse it with valueOf. */
  public enum PlayerState {
    Playing, Preparing, Paused, Stopped
  }

  public static final String ACTION_START = "com.mivorio.dev603083.app839623.audio.action.START";
  public static final String ACTION_PLAY = "com.mivorio.dev603083.app839623.audio.action.PLAY";
  public static final String ACTION_PAUSE = "com.mivorio.dev603083.app839623.audio.action.PAUSE";
  public static final String ACTION_STOP = "com.mivorio.dev603083.app839623.audio.action.STOP";
  public static final String ACTION_NEXT = "com.mivorio.dev603083.app839623.audio.action.NEXT";
  public static final String ACTION_PREVIOUS = "com.mivorio.dev603083.app839623.audio.action.PREVIOUS";

  public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev603083.app839623.extra.TRACK_INDEX";
  public static final String EXTRA_SEEK_TO = "com.mivorio.dev603083.app839623.extra.SEEK_TO";
  public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev603083.app839623.extra.PLAYER_TYPE";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app839623.extra.PLAYLIST_ID";
  public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev603083.app839623.extra.PLAYLIST_MANAGER_PREFIX";
  public static final String EXTRA_TITLE = "com.mivorio.dev603083.app839623.extra.TITLE";
  public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev603083.app839623.extra.PLAYLIST_LOAD_INTENT";
  public static final String EXTRA_STATE = "com.mivorio.dev603083.app839623.extra.STATE";
  public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev603083.app839623.extra.CURRENT_ITEM";
  public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev603083.app839623.extra.SEEK_POSITION";
  public static final String EXTRA_FILE = "com.mivorio.dev603083.app839623.extra.FILE";
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE";

  public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED";
  public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED";
  public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED";
  public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app839623.broadcast.ERROR";

  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 1;
  private static final long POSITION_PERIOD_MS = 1000;

  /** The running instance, for the playlist managers' hooks. */
  private static AudioService runningService;

  /** Set by the screens (always 2) and by extra.PLAYER_TYPE; sent with every state change. */
  public int playerType;
  /** Index in the playlist of the track loaded in the player, -1 for none. */
  public int currentTrackIndex = -1;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private AudioCacheService audioCacheService;

  private Playlist playlist;
  private MediaPlayer mediaPlayer;
  private PlayerState playerState = PlayerState.Stopped;
  private AudioItem currentItem;
  private boolean mediaLoaded;
  private boolean streaming;
  private boolean playingCachedFile;
  /** Whether a prepared track starts playing; a pause while preparing clears it. */
  private boolean playbackRequested;
  private boolean updatesEnabled = true;
  private int startPosition;
  private String nowPlayingText;

  /** A PLAY for a playlist that is not loaded yet; played once a manager delivers that list. */
  private Intent pendingPlayIntent;

  private final Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (updatesEnabled && (playerState == PlayerState.Playing)) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);

        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        localBroadcastManager.sendBroadcast(intent);
        handler.postDelayed(this, POSITION_PERIOD_MS);
      }
    }
  };

  private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = ((ServiceBinder<AudioCacheService>) service).serviceReference.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioCacheService = null;
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    runningService = this;
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nowPlayingText = getString(R.string.no_track);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_channel), NotificationManager.IMPORTANCE_LOW));
    }

    bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    handler.removeCallbacksAndMessages(null);
    unbindService(audioCacheServiceConnection);

    if (runningService == this) {
      runningService = null;
    }

    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;

    if (ACTION_PLAY.equals(action)) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

      // A download-and-play request for a list the service does not hold asks that list's manager
      // to load it, and plays when the manager reports it loaded.
      if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
        pendingPlayIntent = intent;
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        sendLoadIntent((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
      } else {
        play(intent);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null) {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        playTrack(playlist.getCurrentIndex(), 0);
      }
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        playlist.moveToPrevious();
        playTrack(playlist.getCurrentIndex(), 0);
      }
    }

    return START_NOT_STICKY;
  }

  /** Called by a playlist manager (on its worker thread) after it loaded a list from its file. */
  static void onPlaylistLoaded(Playlist loaded) {
    deliverPlaylist(loaded);
  }

  /** Called by a playlist manager after an expansion, with the list it expanded. */
  static void onPlaylistExpanded(Playlist expanded) {
    deliverPlaylist(expanded);
  }

  private static void deliverPlaylist(final Playlist delivered) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        AudioService service = runningService;

        if ((service != null) && (service.pendingPlayIntent != null) && (delivered != null)
                && delivered.id.equals(service.pendingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID))) {
          Intent intent = service.pendingPlayIntent;

          service.pendingPlayIntent = null;
          service.setPlaylist(delivered);
          service.play(intent);
        }
      }
    });
  }

  private void sendLoadIntent(PendingIntent loadIntent) {
    if (loadIntent != null) {
      try {
        loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
        sendError(e.getMessage());
      }
    }
  }

  /** PLAY: resumes the loaded track when it is the one asked for, else starts that track (the first when none is current). */
  private void play(Intent intent) {
    if (playlist == null) {
      return;
    }

    int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()), 0);
    int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);

    if (mediaLoaded && (index == currentTrackIndex) && (playerState != PlayerState.Stopped) && currentItem.isSameAs(playlist.getItem(index))) {
      if (seekTo >= 0) {
        mediaPlayer.seekTo(seekTo);
      }

      startPlayer();
    } else if ((playerState == PlayerState.Preparing) && (index == currentTrackIndex) && currentItem.isSameAs(playlist.getItem(index))) {
      playbackRequested = true;

      if (seekTo >= 0) {
        startPosition = seekTo;
      }
    } else {
      playTrack(index, Math.max(seekTo, 0));
    }
  }

  /** Loads the track at index into a new player and prepares it, to play from position ms. */
  private void playTrack(int index, int position) {
    AudioItem item = playlist.getItem(index);

    if (item == null) {
      return;
    }

    savePosition();
    releasePlayer();

    // The track left while playing, preparing or paused no longer plays: its row shows it stopped.
    if ((audioCacheService != null) && (currentItem != null) && (playerState != PlayerState.Stopped)) {
      audioCacheService.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
    }

    playlist.setCurrentIndex(index);
    currentTrackIndex = index;
    currentItem = item;
    startPosition = position;
    playbackRequested = true;
    streaming = false;
    playingCachedFile = false;

    Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);

    trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
    localBroadcastManager.sendBroadcast(trackChanged);
    setNowPlayingText(item.title);

    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);

    try {
      if ((audioCacheService != null) && audioCacheService.hasCachedFile(item.uri)) {
        mediaPlayer.setDataSource(audioCacheService.getFilePath(item.uri));
        playingCachedFile = true;
      } else if (item.isAsset()) {
        String folder = playlist.audioFolder;
        AssetFileDescriptor afd = getAssets().openFd(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);

        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else {
        mediaPlayer.setDataSource(item.uri);
        streaming = !item.isLocalFile();
      }

      mediaPlayer.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail(e.getMessage());
      return;
    }

    setPlayerState(PlayerState.Preparing);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mediaLoaded = true;

    if (startPosition > 0) {
      mp.seekTo(startPosition);
    }

    if (playbackRequested) {
      startPlayer();
    } else {
      setPlayerState(PlayerState.Paused);
    }
  }

  /** End of track: on by the repeat mode; with repeat off the last track stops the player. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    setCachePosition(0);

    Playlist.RepeatMode repeatMode = playlist.repeatMode;
    int next = currentTrackIndex + 1;

    if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
      next = currentTrackIndex;
    } else if (playlist.playOrder == Playlist.PlayOrder.SHUFFLE) {
      next = (int) (Math.random() * playlist.size());
    } else if ((next >= playlist.size()) && (repeatMode == Playlist.RepeatMode.ALL_TRACKS)) {
      next = 0;
    }

    if (playlist.isValidIndex(next)) {
      playTrack(next, 0);
    } else {
      stop();
    }
  }

  /** A source that cannot be prepared or played: ERROR, then Stopped. */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail(getString(R.string.error_playing_track, what, extra));
    return true;
  }

  private void fail(String message) {
    sendError(message);
    releasePlayer();
    setPlayerState(PlayerState.Stopped);
  }

  private void sendError(String message) {
    Intent intent = newBroadcast(BROADCAST_ERROR);

    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void startPlayer() {
    playbackRequested = true;
    mediaPlayer.start();
    setPlayerState(PlayerState.Playing);
    handler.removeCallbacks(positionUpdater);
    handler.post(positionUpdater);
  }

  private void pause() {
    if (playerState == PlayerState.Playing) {
      mediaPlayer.pause();
      savePosition();
      setPlayerState(PlayerState.Paused);
    } else if (playerState == PlayerState.Preparing) {
      playbackRequested = false;
    }
  }

  private void stop() {
    if (playerState != PlayerState.Stopped) {
      savePosition();
      releasePlayer();
      setPlayerState(PlayerState.Stopped);
    }

    stopSelf();
  }

  private void releasePlayer() {
    handler.removeCallbacks(positionUpdater);

    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }

    mediaLoaded = false;
  }

  /** Keeps the position of the loaded track in the audio cache, so it resumes there. */
  private void savePosition() {
    if (mediaLoaded) {
      setCachePosition(mediaPlayer.getCurrentPosition());
    }
  }

  private void setCachePosition(int position) {
    if ((audioCacheService != null) && (currentItem != null)) {
      audioCacheService.setProgress(currentItem.uri, position);
    }
  }

  private void setPlayerState(PlayerState state) {
    playerState = state;

    if (playlist != null) {
      playlist.playerState = state;
    }

    // The current track's cache record mirrors the player, which the list rows show.
    if ((audioCacheService != null) && (currentItem != null) && (state != PlayerState.Preparing)) {
      audioCacheService.setStatus(currentItem.uri, (state == PlayerState.Paused) ? CacheItem.CacheState.PAUSED
          : (state == PlayerState.Stopped) ? CacheItem.CacheState.STOPPED
          : isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    }

    if (state == PlayerState.Stopped) {
      setNowPlayingText(null);
    }

    Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);

    intent.putExtra(EXTRA_STATE, state.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
    localBroadcastManager.sendBroadcast(intent);
    updateNotification();
  }

  /** The title of the track; null means nothing plays, shown as no_track. */
  private void setNowPlayingText(String title) {
    String text = ((title == null) || title.isEmpty()) ? getString(R.string.no_track) : title;

    if (!text.equals(nowPlayingText)) {
      nowPlayingText = text;
      localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }
  }

  private static Intent newBroadcast(String action) {
    Intent intent = new Intent(action);

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * Foreground while preparing or playing; paused, the notification stays and can be dismissed;
   * stopped, it goes. Tapping it opens the playlist's list screen on the current track.
   */
  private void updateNotification() {
    if (playerState == PlayerState.Stopped) {
      stopForeground(true);
      return;
    }

    Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
    boolean paused = (playerState == PlayerState.Paused);
    Intent toggleIntent = new Intent(paused ? ACTION_PLAY : ACTION_PAUSE, null, this, AudioService.class);

    toggleIntent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
    builder.setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentText(playlist.title)
            .setShowWhen(false)
            .setContentIntent(PendingIntent.getActivity(this, 0, createListScreenIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                    getString(paused ? R.string.audio_context_menu_play : R.string.audio_context_menu_pause),
                    PendingIntent.getService(this, 1, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .addAction(android.R.drawable.ic_delete, getString(R.string.audio_context_menu_stop),
                    PendingIntent.getService(this, 2, new Intent(ACTION_STOP, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE));

    if (paused) {
      stopForeground(false);
      notificationManager.notify(NOTIFICATION_ID, builder.build());
    } else {
      startForeground(NOTIFICATION_ID, builder.build());
    }
  }

  /** The list screen owning the playlist (e.g. Podcast39962), asked to play the current track. */
  private Intent createListScreenIntent() {
    Intent intent = new Intent();

    intent.setClassName(this, AudioService.class.getPackage().getName() + "." + playlist.ownerName);
    intent.putExtra("AutoPlayTrack", currentTrackIndex);
    intent.putExtra("fromNotification", true);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public int getPlayerType() {
    return playerType;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** A list screen arms the service for its list: position updates go out while playing. */
  public void setUpdatesEnabled(boolean enabled) {
    updatesEnabled = enabled;
  }

  /** An episode screen asks for playback: a track being prepared starts once it is ready. */
  public void setPlaybackRequested(boolean requested) {
    playbackRequested = requested;
  }

  /** Whether a track has been loaded since the service started (it may be stopped). */
  public boolean hasTrack() {
    return currentItem != null;
  }

  /** Title of the track; getString(R.string.no_track) when nothing plays. */
  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /** Position in ms of the loaded track, -1 when none is loaded. */
  public int getCurrentPosition() {
    return mediaLoaded ? mediaPlayer.getCurrentPosition() : -1;
  }

  /** Duration in ms of the loaded track, -1 when none is loaded. */
  public int getDuration() {
    return mediaLoaded ? mediaPlayer.getDuration() : -1;
  }

  /** Seeks the loaded track; a track still preparing starts there. */
  public void seekTo(int ms) {
    if (mediaLoaded) {
      mediaPlayer.seekTo(ms);
    } else {
      startPosition = ms;
    }
  }

  public PlayerState getPlayerState() {
    return playerState;
  }

  public boolean isPlaying() {
    return playerState == PlayerState.Playing;
  }

  public boolean isPaused() {
    return playerState == PlayerState.Paused;
  }

  public boolean isStopped() {
    return playerState == PlayerState.Stopped;
  }

  /** Whether the loaded track comes from the network rather than a file or asset. */
  public boolean isStreaming() {
    return streaming;
  }

  /** Whether the loaded track plays from its file in the audio cache. */
  public boolean isPlayingCachedFile() {
    return playingCachedFile;
  }

  public boolean isMediaLoaded() {
    return mediaLoaded;
  }

  public Playlist.PlayOrder getPlayOrder() {
    return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }
}
