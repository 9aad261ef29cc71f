package com.mivorio.dev603083.app839623;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast39963 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.OnEpisodeClickListener, EpisodeListAdapter.OnEpisodeMenuListener {

    /**
     * Ids for the two managed dialogs. onCreateDialog builds each one and onPrepareDialog fills it
     * in each time showDialog is called with that id.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GETTING_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone, notification or alarm request that was waiting on that permission.
     */
    private static final int CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * These three codes are used as storage-permission request codes and as the value kept in
     * pendingPermissionRequest. requestSoundPermission and onRequestPermissionsResult map them to
     * the matching RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;

    private static final int REQUEST_NOTIFICATION = 2;

    private static final int REQUEST_ALARM = 3;

    /**
     * The context-menu group ids tell onContextItemSelected which action was chosen. The item id
     * of every entry added by buildContextMenu is the list position, so the group and the id
     * together identify the action and the episode.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    private static final int MENU_GROUP_NOTIFICATION = 2;

    private static final int MENU_GROUP_ALARM = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int MENU_GROUP_DOWNLOAD = 12;

    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int MENU_GROUP_STREAM = 14;

    private static final int MENU_GROUP_PLAY = 15;

    private static final int MENU_GROUP_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_REWIND = 18;

    private static final int MENU_GROUP_DELETE = 19;

    /**
     * A static switch that decides whether buildContextMenu offers the two download entries. It is
     * shared by every instance of this screen.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * A single static checker shared by all instances. isParentReachable passes it this activity
     * and a style name.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection connects, and cleared on disconnect and in onStop. onStart reads it
     * to decide between binding afresh and re-running selectFile and mergeAndDelete on the service
     * that is already bound.
     */
    private boolean cacheServiceBound;

    /**
     * Set by onStart as soon as it starts and binds the cache service, before the connection
     * arrives, so a second onStart cannot bind twice. onStop clears it.
     */
    private boolean cacheServiceStarted;

    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    private PlaylistSyncTask syncTask;

    private View trackInfoView;

    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    AudioItem pendingTrackItem;

    TrackInfoTask trackInfoTask;

    /**
     * The stream uri that isNewHtml compares against. It is volatile because it may be read off
     * the main thread. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUri;

    /**
     * Whether the playlist comes from the manager's load and expand path rather than from fixed
     * resource arrays. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * A request to start track 0 once both the playlist and the audio service are present.
     * onCreate resets it, and refreshAdapter and the audio connection clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Records a startProgress call made before the options menu existed. onCreateOptionsMenu
     * replays it once the refresh item has been found.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh item stays in the options menu. It is true only for expandable playlists
     * and survives rotation through the saved bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be on screen. It is saved across rotation, cleared
     * by the dialog's OK and cancel handlers, and read by onPrepareDialog before filling the
     * views.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private AudioCacheApi audioCache;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private int toolbarColor;

    private String statusText;

    /**
     * -1 until onCreate resolves it through AppColorResolver. The share paths pass it back to
     * AppColorResolver for the fallback "listening to" text.
     */
    int appLabelResId = -1;

    /**
     * A permission request waiting for a user decision, held as one of the REQUEST_ codes together
     * with the track position. Both stay -1 when nothing is waiting, and every path that ends a
     * request resets them.
     */
    private int pendingPermissionRequest = -1;

    private int pendingTrackIndex = -1;

    /**
     * Reset in every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int foregroundColor = 0xdfffffff;

    private int backgroundColor = 0xdfffffff;

    /**
     * serviceBound follows the audio connection. serviceBindRequested is set as soon as
     * bindService is called, so onStop also unbinds a connection that has not arrived yet.
     */
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    /**
     * Each flag gates one context-menu group in onContextItemSelected, and the matching action
     * does nothing while its flag is false.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * Flipped on every run of progressBlinker, so the elapsed-time view alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built in a field initializer, so it uses the looper of the thread that creates the activity,
     * which is the main thread. Runnables posted here run there, after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * The track index requested by the launch intent's "AutoPlayTrack" extra, or -1. Whichever of
     * refreshAdapter or the audio connection acts on it first sets it back to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and get() can yield null. The null test
            // below covers that case as well as a missing playlist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's list. A service
                // playing a different non-empty list is left alone, and only the sync task and the
                // menu refresh below run.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The records can be reconciled now because the service's current item and player
                // state are known.
                syncTask = new PlaylistSyncTask();
                if (syncTask != null) {
                    syncTask.execute(new Void[0]);
                }
                // A track requested at launch takes precedence over the generic start at track 0.
                // Both requests are cleared, so a later refreshAdapter does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
            // goto-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The selectFile and mergeAndDelete pair runs on every connection, and again in
            // onStart whenever the service is already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast39963_cache.dat");
            // Updates are switched on only when the service holds this screen's playlist, so
            // another screen's list is left as it is.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUpdatesEnabled(true);
            }
            // Gives the adapter the cache service once it exists. On a first connect the adapter
            // may have been built with a null cache.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }
            syncTask = new PlaylistSyncTask();
            if (syncTask != null) {
                syncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the adapter's cache, so rows stop reading from a service
            // that has gone away.
            cacheServiceBound = false;
            audioCache = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };

    private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view starts invisible because blinkVisible starts false, and every run
                // inverts the flag. For example, the first run hides the view and the second shows
                // it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // The service reports -1 when there is no position. In that case the seek bar
                // receives -1 and the label shows "0:00" instead of a formatted time.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        // The time view is looked up lazily and cached. Other code may null the
                        // field, and the next tick finds the view again.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // The ticker reposts itself every 1000 ms only while the service is playing. After
                // a pause or stop it runs once more and then stops on its own.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this screen's playlist, then starts it with a play intent for
            // the list's current index, or 0 when there is no playlist, and player type 2.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the local playlist's current index moves, and the list is redrawn to show
                // the new selection without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlayOrder order = currentPlayOrder();
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the list's current mode: off, one track, all tracks, off.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        // For example, a list whose repeat mode is OFF moves to ONE_TRACK and
                        // shows the repeating-current-song toast. A mode outside the three cases
                        // changes nothing.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void openEpisode(int position) {
        // A negative position, such as the adapter's no-position value, is ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast39963_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen receives only an index in the intent. The playlist itself goes
        // through the manager's static shared slot, which has to be filled before that screen
        // starts.
        Podcast39963_PlaylistManager.setSharedPlaylist(playlist);
        // The launch goes through AdLoader, which may first show an interstitial ad. CLEAR_TOP
        // reuses an episode screen that is already on the back stack.
        AdLoader.runAfterInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress. onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a position outside the playlist, and the header falls back to a
        // generic title when the item is null. Every entry uses the position as its item id, so
        // onContextItemSelected can look the item up again.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, only the share entry can appear, since every play,
            // download, pause and delete entry comes from the cache branch.
            if (audioCacheService != null) {
                boolean isCurrent;
                // The first branch is for remote downloadable items that have no cached file. The
                // else branch covers local files, cached files and items that cannot be
                // downloaded.
                boolean allowDownloading = item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.uri);
                if (allowDownloading) {
                    if (Podcast39963.downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                        // Downloading is offered unless the item is already queued, downloading,
                        // downloaded or playing. For example, an item in NONE gets both "download
                        // and play" and "download", while a STREAMING item gets only "download".
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            boolean isStreaming = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.STREAMING;
                            if (!isStreaming) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing. A QUEUED item can still be streamed.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // The item is current only when the service holds an equivalent playlist and
                    // this position is that list's current index.
                    isCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind follow the service's live state. Rewind also needs a
                    // position past 0. An item that is not current gets rewind when the cache has
                    // a saved progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // This branch reads the player state stored on the playlist, not the service's
                    // own flags.
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this item is current and Playing. Pause is offered
                    // for a current item that is Playing or Preparing, and Stop for a current item
                    // in any state except Stopped.
                    if (!isCurrent || state != AudioService.PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached file exists for the item's uri.
                    if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is independent of the cache branches and depends only on shareEnabled and a
            // valid position.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     *     Returns the descriptive name of the specified sound type.

     <p>@param type the sound type
     <p>@return the name of the specified sound type

     <p>Valid values for <code>type</code> are
     {@link RingtoneManager#TYPE_RINGTONE},
     {@link RingtoneManager#TYPE_NOTIFICATION}, or
     {@link RingtoneManager#TYPE_ALARM}.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager constants. Any other value throws
                // instead of returning a name.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns the name of the Analytics event used when recording
     * analytics data.
     * @return the name of the event used for analytics tracking
     */
    private static String analyticsEventName() {
        // Lower-casing "Podcast" gives "podcast", so the result is "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev603083.app839623.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the playlist with the one in the
     * manager's shared slot, NOT_LOADED falls back to expanding from resources, and ERROR ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldApply is computed before the playlist field is replaced. It is true when
                // the service has no playlist or holds the old one, so a service playing another
                // screen's list keeps it.
                boolean shouldApply = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat mode is read back with valueOf, so the stored string must be a
                // RepeatMode constant name. setRepeatMode writes name(), so values written there
                // read back. Any other string makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app839623.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
                Playlist.PlayOrder playOrder = currentPlayOrder();
                Playlist loaded = Podcast39963_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    // The new list takes the saved repeat mode and the current play order.
                    // setPlaylistFromService then carries over the service's current track and
                    // player state before the adapter redraws.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    // The loaded list is written back to the JSON file. The EXPANDED branch below
                    // does not save, because the expand request asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (shouldApply) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays. That path also starts the refresh progress.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldApply = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev603083.app839623.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
                Playlist.PlayOrder playOrder = currentPlayOrder();
                Playlist loaded = Podcast39963_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    if (shouldApply) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The progress is stopped even when the shared slot held no playlist.
                stopProgress();
            } else if ("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // on any other string. Only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            // A feed that could not be fetched leaves the screen without episodes.
                            if (playlist == null) {
                                Toast.makeText(Podcast39963.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records of the playlist's items in line with the
     * files on disk and the state of the player.
     */
    final class PlaylistSyncTask extends AsyncTask {
        /**
         * Runs off the main thread and returns a Boolean that is true when any cache record
         * changed. The onStop and onDestroy paths can cancel it, and the loop checks for
         * cancellation before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedRecords = false;
            final Playlist list = playlist;
            // The services are read once: onStop and onDestroy clear the fields on the main thread
            // while this loop may still be running.
            final AudioCacheService audioCacheService = Podcast39963.this.audioCacheService;
            final AudioService audioService = Podcast39963.this.audioService;
            // Without a playlist or a cache service there is nothing to reconcile, and the task
            // reports no change.
            if (list == null || audioCacheService == null) {
                if (playlist != null) {
                    final AudioCacheService acs = audioCacheService;
                }
                return changedRecords;
            }
            // Both network answers are read once per run, so every item is judged against the same
            // conditions.
            boolean cacheUsable = NetworkChecker.canUseCache();
            boolean autoDownload = NetworkChecker.canAutoDownload();
            if (audioService != null) {
                boolean isOwner = playlist.isSameAs(audioService.getPlaylist());
                // The service's current item is used only when the service holds this playlist.
                // Otherwise an empty item is used, so the currentlyPlaying test compares against
                // that.
                AudioItem currentItem = isOwner ? audioService.getCurrentItem() : AudioItem.empty();
                final int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    final AudioItem item = playlist.getItem(i);
                    if (item == null) continue;
                    final String key = item.uri;
                    boolean currentlyPlaying = item.isSameAs(currentItem);
                    if (audioCacheService.isTracked(key)) {
                        CacheItem cacheItem = audioCacheService.getItem(key);

                        // Retention holds only while the cache is usable and the cached file is on disk.
                        // Otherwise the retained flag is dropped.
                        if (cacheItem.retained) {
                            if (!(cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                audioCacheService.setRetained(key, false);
                                changedRecords = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                audioCacheService.setRetained(key, true);
                            } else {
                                audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            changedRecords = true;
                        }
                        CacheItem.CacheState newState = cacheItem.state;
                        // Queued items start downloading only on Wi-Fi. Live
                        // streams and non-remote items are never downloaded.
                        if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                audioCacheService.download(item.uri, false);
                            }
                        } else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
                            // A record still marked PLAYING or STREAMING for an item the service
                            // is not playing is set to STOPPED. That covers a service on another
                            // list, or on another item of this one.
                            if (!isOwner || !currentlyPlaying) {
                                audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                changedRecords = true;
                            }
                        }
                    }
                    // For the item the service is on, the record follows the live player:
                    // STREAMING or PLAYING while it plays, PAUSED while it is paused. Any other
                    // player state leaves the record unchanged.
                    if (isOwner && currentlyPlaying) {
                        if (audioService.isPlaying()) {
                            audioCacheService.setStatus(key, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changedRecords = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            changedRecords = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the retention pass runs. Queued downloads and
                // playing states wait for a later run.
                final int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    final AudioItem item = playlist.getItem(i);
                    if (item == null) continue;
                    final String key = item.uri;
                    if (audioCacheService.isTracked(key)) {
                        CacheItem cacheItem = audioCacheService.getItem(key);
                        if (cacheItem.retained) {
                            if (!(cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                audioCacheService.setRetained(key, false);
                                changedRecords = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                audioCacheService.setRetained(key, true);
                            } else {
                                audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            changedRecords = true;
                        }
                    }
                }
            }
            return changedRecords;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list is redrawn only when records changed and the task
            // was not cancelled in the meantime.
            Boolean changedRecords = (Boolean) result;
            if (!isCancelled() && changedRecords && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // A null or empty file name yields false without touching the disk. Otherwise the file is
        // resolved inside the cache service's directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(), fileName).exists();
    }

    private void startProgress() {
        // The progress shows as the refresh item's expanded action view. Before the options menu
        // exists, the request is remembered and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is dropped too, so a later menu rebuild does not show progress
        // again.
        startProgressWhenReady = false;
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is built once with this screen's row layout. Later calls only swap in the
        // current playlist and, when it is bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39963));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }
        // The saved scroll position is restored after the adapter has its data, so the position
        // refers to real rows.
        restoreScrollPosition();
        // A launch-requested track, or a pending autoplay of track 0, starts only when the service
        // is stopped or is paused on another playlist. The launch request is cleared even when
        // it doesn't start.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example, a service paused on this same list is not restarted, while a
                // service paused on another list or a stopped one is.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning early here skips the reset below, which is harmless because
                // pendingAutoPlay is already false on this path.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Reads the "listIndex" value that saveListState writes to this activity's private
            // preferences. The default is 0, the top of the list.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row. When there is none, for example with an empty
            // list or a row taller than the screen, it falls back to 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored next to the
                        // scroll position, using a synchronous commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // -1 means no swatch colour was found, and the earlier toolbar colour is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now granted and a request is
        // still waiting, it continues with the storage-permission step. If it was refused, the
        // waiting request is dropped.
        if (requestCode == CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39963_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, because the field starts at -1.
        if (appLabelResId == -1) {
            appLabelResId = AppColorResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved pendingTrackItem means a track-info lookup was running during the
            // configuration change, so the dialog counts as being restored even when
            // ShowingTrackInfo was false.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text also writes it into the track-title view, so an error
            // message survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launch intent's track request is stored here and carried out later by
            // refreshAdapter or the audio connection, once both the playlist and the service
            // exist.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, an expandable list is requested from the saved file and shows
        // up through a broadcast. A fixed list is built synchronously from the resource arrays and
        // shown at once.
        if (!Podcast39963_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39963_track_types, R.array.Podcast39963_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The limit is one day, and drops to 0 while the track info dialog is showing or
                // being restored.
                final long maxAgeInMilliseconds = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAgeInMilliseconds);
            } else {
                // The fixed list gets the same storage key, item class and modes that
                // loadPlaylistFromResources uses, plus the tracks from the four resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Podcast39963/podcast_playlist_839623_603083_39963";
                builder = builder.addTracks(this, R.array.Podcast39963_track_files, R.array.Podcast39963_track_titles, R.array.Podcast39963_track_descriptions, R.array.Podcast39963_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.playOrder = currentPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev603083.app839623.Podcast39963_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy, its broadcast will supply the playlist. A fresh start
            // works out expandability here, while a restored start already has it from the bundle.
            // An expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39963_track_types, R.array.Podcast39963_track_files);
            }
            if (Podcast39963_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When sharing is on, the share item is pinned to the toolbar with its own icon. Otherwise
        // it is removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a progress request made before
        // the menu existed is replayed. Otherwise the field is nulled, so startProgress defers and
        // stopProgress does nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled with interruption, so it cannot call back into
        // a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload here. After EXPANDED the list is expanded again from
        // resources, and after SAVED it is loaded from the file with a one-day limit. Other
        // statuses change nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast39963_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound only when no binding exists or is pending. The START action
        // and player type 2 travel in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev603083.app839623.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. When it is already bound, only the cache-file calls run again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast39963_cache.dat");
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field. This pairing keeps every receiver registered exactly once per start.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app839623.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app839623.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back. GettingTrackInfo is written only
        // while a lookup is pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing. Otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast39963_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the services are unbound, so its loop stops at the
        // next item.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
        // The cache service is asked to save before the connection is dropped and the field
        // cleared.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped. The receivers and setStatusText look them up again when
        // needed.
        trackTitleView = null;
        seekBar = null;

        stopProgress();

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A status change redraws every row, because the broadcast is not matched to a
            // position here.
            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The deletion toast appears only when the deleted uri belongs to this
                    // playlist.
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast39963.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILENAME");
                // The sync task reruns only when the loaded file is one of the two cache files
                // this screen selects and merges.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39963_cache.dat"))) {
                    syncTask = new PlaylistSyncTask();
                    if (syncTask != null) {
                        syncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39963.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every audio broadcast is ignored unless the service holds this screen's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // The seek bar is looked up lazily, because onStop nulls the field.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(position));
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev603083.app839623.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Player errors are shown in the track-title view and kept in statusText, so
                    // they survive rotation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so it is restored on the next refreshAdapter.
        saveListState();

        retainingInstance = false;
    }

    private void setStatusText(String text) {
        // The text is kept even when no title view exists yet, so onSaveInstanceState still saves
        // it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        // The shuffle items and any id not listed below are left to the superclass. The repeat
        // items use a null text, so no toast is shown, and they fall through when there is no
        // playlist.
        if (id == R.id.shuffle_mode_on) {
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt, so the new list reopens at
            // the same row.
            saveListState();
            loadPlaylistFromResources();
            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String shareText = "";
            // With a track loaded, the share text is the formatted now-playing title, if it is
            // real, followed by a space and the current item's uri. For example, a title "Ep 5"
            // gives the listening_to text for "Ep 5", a space, then the uri.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareText.length() > 0) {
                        shareText = shareText + ' ';
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else {
                // With no track loaded, the playlist's current item is described instead. An empty
                // result falls back to the app's label.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppColorResolver.resolve(this, appLabelResId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.goto_current_track) {
            // The goto item opens the episode screen for the service's current track only when the
            // service holds this list and has a current index. Unlike openEpisode, it starts the
            // screen directly.
            if (playlist == null || audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || playlist.getCurrentIndex() == -1) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, Podcast39963_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                Podcast39963_PlaylistManager.setSharedPlaylist(playlist);
                startActivity(intent);
            }
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private Playlist.PlayOrder currentPlayOrder() {
        // The local starts as SEQUENTIAL, so the null test is not taken and SEQUENTIAL is returned
        // in every call.
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL; //Sequential is the default play order
            }
        }
        return playOrder;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The mode goes to the service, to the playlist and to the shared preferences key that
        // PlaylistManagerReceiver reads back. Each part is skipped when its target is missing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app839623.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                // A single Toast is reused, so quick repeated taps replace the text instead of
                // queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    private void requestSoundPermission(int requestCode, int trackIndex) {
        // The request and track are stored first, because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the dialog's OK asks again using pendingPermissionRequest
            // as the request code, and Cancel or dismissal drops the request. Otherwise the system
            // prompt is shown at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39963.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // If storage permission is already granted, the sound is set at once and the waiting
            // request is cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                {
                    // An empty result array, as when the request is interrupted, counts as a
                    // refusal. The sound uses the stored track index.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case REQUEST_NOTIFICATION:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case REQUEST_ALARM:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting request is cleared after any result, including codes passed on to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid item, not a live
        // stream, and for ringtones a phone-capable device. The first one that fails shows its
        // toast and stops the request.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist's audio folder and the sound type go to
                    // SetRingtoneService, which reports back through the broadcasts
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so rotation does not reopen
                        // the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                 break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

        case DIALOG_TRACK_INFO:
            // Each section is filled only while the dialog is meant to be showing. A section with
            // a null or empty value hides its heading, divider and text together. For example, an
            // empty year hides all three year views.
            if (showingTrackInfo && trackInfoView != null) {
                View line;
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description
                            // has its height. An offset taken before layout would be clamped to 0.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_INFO_PROGRESS:
            final AudioItem trackItem = pendingTrackItem;
            // With no item to look up, the dialog is removed in a posted runnable instead of
            // inside this prepare call.
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO_PROGRESS);
                        }
                    });
                }
            } else {
                // Live streams fetch metadata only when the uri differs from lastBadStreamUri.
                // Otherwise the dialog shows with empty stream info.
                if (trackItem.type.isLiveStream()) {
                    boolean refresh = isNewHtml(trackItem.uri);
                    if (refresh) {
                        pendingTrackItem = trackItem;
                        // For a live stream with a new uri, a metadata lookup starts and its
                        // listener ends in showTrackInfo. For an old uri, showTrackInfo runs at
                        // once with empty stream info.
                        ShoutcastInfoListener listener = new TrackDownloadListener(this, trackItem);
                        MetadataLoadTask task = new MetadataLoadTask(listener);

                        trackInfoTask = task;
                        task.execute(new String[] {trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = trackItem.uri;
                            String assetFolder = playlist.audioFolder;
                            // The asset path joins the playlist's audio folder and the item's file
                            // name with a slash. For example, folder "audio" and file "ep1.mp3"
                            // give "audio/ep1.mp3", and a null or empty folder leaves the file
                            // name alone.
                            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO_PROGRESS);
                                        Toast.makeText(Podcast39963.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are looked up by uri with
                        // a remote task.
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {trackItem.uri});
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        // The lookup state is cleared at once, while the dialog work is posted to the main thread,
        // because this method is also called from the lookup callbacks through the static bridge.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO_PROGRESS);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the title becomes the item title, a blank
                        // line, then the song title. For example, "Show" and "Live" give
                        // "Show\n\nLive".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? trackItem.title + newLine + newLine + info.getSongTitle() : trackItem.title;
                        StringBuilder builder = new StringBuilder();
                        // The stream block is one line per fact: online when streamStatus is
                        // non-zero and offline otherwise, then current and unique listeners, peak,
                        // maximum and bitrate.
                        builder.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(newLine).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newLine).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newLine).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for stream info. The dialog opens at the top of the scroll.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }

    }

    /**
     * A static bridge that lets the lookup callbacks reach the private showTrackInfo on a given
     * instance.
     */
    static void showTrackInfo(Podcast39963 podcast, AudioItem trackItem, ShoutcastInfo info) {
        podcast.showTrackInfo(trackItem, info);
    }

    /** The lookup is over; the new info starts at the top. */
    static void resetTrackInfo(Podcast39963 podcast) {
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoScrollY = 0;
    }

    /** The next showDialog builds the info dialog and its view anew (onCreateDialog). */
    static void prepareTrackInfoDialog(Podcast39963 podcast) {
        podcast.removeDialog(DIALOG_TRACK_INFO);
    }

    /** An info dialog already up takes the fields again (onPrepareDialog fills the views). */
    static void refreshTrackInfo(Podcast39963 podcast) {
        if (podcast.showingTrackInfo) {
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    private boolean isNewHtml(String url) {
        // A null url gives false. Any other url gives true unless it equals lastBadStreamUri. For
        // example, with lastBadStreamUri null, every non-null url counts as new.
        return url != null && !url.equals(lastBadStreamUri);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and it tells them apart by the button code it
        // receives.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
        // Asks the manager to load the JSON file only if it is younger than the given age. A limit
        // of 0 comes from onCreate when the track-info dialog is involved. PlaylistManagerReceiver
        // handles the LOADED and NOT_LOADED broadcasts.
        Intent intent = new Intent("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.action.LOAD", null, this, Podcast39963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39963_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.action.SAVE", null, this, Podcast39963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39963_playlist.json");
        // The playlist goes through the manager's static shared slot, which is filled before the
        // service is started, so it is in place when the save runs.
        Podcast39963_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39963_PlaylistManager.class);
        // The shared slot is seeded with a list that has no tracks yet, only the storage key, item
        // class and modes. The manager fills it from the four resource arrays named in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Podcast39963/podcast_playlist_839623_603083_39963";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playOrder = currentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev603083.app839623.Podcast39963_Episode";
        Podcast39963_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39963_track_files);
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39963_track_titles);
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39963_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39963_track_types);
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39963_playlist.json");
        // The manager saves after expanding, and the progress runs until PlaylistManagerReceiver
        // sees EXPANDED or ERROR_EXPANDING.
        intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds an equivalent playlist, whether or not it is actually
        // playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // The settings-write permission is checked only from API 23 on. Earlier versions report it
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    // Ringtones are only set on devices with a phone radio; when telephony can't be queried the device counts as a phone.
    private boolean isPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount is reported as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // OK opens the system write-settings screen for this package, and onActivityResult resumes
        // the request from there. Cancel or dismissal drops it.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        final String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //open the screen where the user can optionally configure the permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app839623"));
                        startActivityForResult(intent, CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setPlaylistFromService(Playlist newPlaylist) {
        // Callers have already set the playlist field to newPlaylist, so the equality test
        // compares the service's list with the new one. When they differ and the service's list is
        // not the same playlist, the method returns without handing the new list over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is the service's
                    // current item. Otherwise the new list is searched for that item, then for its
                    // uri. For example, a current episode that moved from 3 to 5 is found at 5.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem captured = audioService.getCurrentItem();
                        if (captured != null) {
                            index = newPlaylist.indexOf(captured);
                            if (index == -1) {
                                index = newPlaylist.indexOf(captured.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state. Whenever the early return is not
                // taken, the service then receives the new list with player type 2.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Returns true when the string is non-null and not empty.
     */
    private boolean isValidString(String s) {
        return s != null && s.length() > 0;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is stored on the playlist even when nothing can be played, so the
            // selection moves anyway.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // Nothing is sent without an adapter item or a service. The intent carries the index and
        // the item's saved progress when it is 0 or more, so the service can resume from there.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdatesEnabled(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The title view is dropped, so the next setStatusText looks it up again. The service
            // is bound again if the connection is gone.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The item id is the list position set by buildContextMenu, and the group picks the
        // action. An id of -1, or a group not listed, goes to the superclass.
        int group = item.getGroupId();
        Intent intent;
        if (id != -1) {
            handled = true;
            switch (group) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // For the sound groups, the settings-write permission is settled first and
                        // the storage permission second. Both paths remember the group's request
                        // code and the position.
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, id);
                        }
                    }
                    break;
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_INFO_PROGRESS);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each pending intent gets a fresh request code from RequestCodes, so
                            // separate downloads do not share or overwrite one PendingIntent.
                            final int requestCode = RequestCodes.nextCode();
                            PendingIntent pendingIntent = pendingPlayIntent(this, playlist, id, selectedItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound, it downloads directly and gets
                                    // the play intent to fire afterwards. Otherwise the same
                                    // request goes to it as a DOWNLOAD intent with the autoplay
                                    // extras.
                                    audioCacheService.downloadWithIntent(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast39963.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    playTrack(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this list and the position is
                    // its current track. The service is told to use player type 2 and send
                    // updates.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setUpdatesEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setUpdatesEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        // Rewinding the current track seeks the player to 0 and resets its saved
                        // progress. Any other track only has its saved progress reset, which
                        // requires the cache service. The list is redrawn when either happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setUpdatesEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // The cached file is deleted directly when the service is bound, and
                            // through a DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                // A missing item or playlist shows an error toast and sends
                                // nothing. Otherwise the item's description is shared as plain
                                // text.
                                String shareText = describeItem(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColorResolver.resolve(this, appLabelResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Podcast39963.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast39963.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            String uri = item.uri;
            String artist = item.artist;
            String album = item.album;
            // A publication date that DateParser cannot read is left out of the description.
            String date = isValidString(item.pubDate) && DateParser.parse(item.pubDate) != null ? item.pubDate : null; // an unreadable date is left out
            if (title != null && title.length() > 0) {
                // Artist, album and date are put in parentheses after the title and joined with
                // commas. For example, title "Ep 1" with artist "A" and album "B" gives "Ep 1 (A,
                // B) " followed by the uri. Without a title, the uri alone is used.
                if (isValidString(artist) || isValidString(album) || isValidString(date)) {
                    title += " (";
                    boolean hasArtist = isValidString(artist);
                    boolean hasAlbum = isValidString(album);
                    boolean hasDate = isValidString(date);
                    Date releaseDate;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        releaseDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                trackDescription = title + uri;
            } else if (isValidString(uri)) {
                trackDescription = item.uri;
            }
        }
        // Every result is wrapped in the listening_to string, including an empty description.
        return getString(R.string.listening_to, trackDescription);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            // The goto-current-track item is visible only when the service holds this list and the
            // list has a current index.
            boolean visible = playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        // The play intent becomes a service PendingIntent under the caller's request code, with no
        // flags.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The intent names the track index, player type 2, the playlist id when there is a
        // playlist, the manager's action prefix and a title when one is given. It also carries a
        // pending LOAD intent for the playlist file, built with its own fresh request code.
        Intent intent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_MANAGER_PREFIX", Podcast39963_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev603083.app839623.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39963_PlaylistManager.createLoadIntent(context, "Podcast39963_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

}
