/*
 * Shows one episode of a playlist and drives its playback and offline caching through two bound
 * services, AudioService for playback and AudioCacheService for downloads, saved positions and
 * per-file status. onStart picks the playlist and track index, calls loadTrack to fill the views,
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them again. User actions from the buttons, the options menu and the
 * long-press context menu go out as direct service calls when a service is bound, or as start
 * intents when it is not. Results come back through the receivers, which refresh the status text,
 * seek bar, play/pause buttons and download menu items. The fields playlist, trackIndex,
 * audioService and audioCacheService are shared by almost every method, and the helpers treat a
 * null service as having no information instead of failing.
 */
package com.mivorio.dev603083.app839623;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Podcast episode view: displays episode info, seek bar and playback
 * controls, and handles streaming/downloading of the episode.
 *
 * <p>Manages {@link AudioService} and {@link AudioCacheService}
 * connections, handles local broadcast receivers for audio state and file
 * download progress, and synchronizes UI state (seek bar, status text, menu
 * items) with the underlying playback/cache status.</p>
 */
public class Podcast39962_Episode extends MivorioActivity {
    /**
     * Starts at -1 and is resolved once in onCreate through AppColorResolver; loadTrack later
     * passes it back to AppColorResolver.resolve.
     */
    int contentId = -1;
    /**
     * Index into playlist of the displayed episode, or -1 before any episode is shown. loadTrack
     * changes it only when the index names an existing item, onCreate restores it from the "Track"
     * key written by onSaveInstanceState, and getCurrentFileUri reads it to find the file that
     * every status and broadcast check compares against.
     */
    private int trackIndex = -1;

    /**
     * Read by onPrepareOptionsMenu and onCreateContextMenu; when false, the download entries stay
     * hidden and the menu treats the file as if no cache service were present.
     */
    private static boolean downloadEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * The playlist this screen displays. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, so that getCurrentIndex and the player state then
     * follow the service.
     */
    private Playlist playlist;
    private static NavigationChecker activityHelper = new NavigationChecker();

    /**
     * STREAM by default and replaced in onStart by the stored preference. playTrack streams an
     * uncached downloadable file for STREAM and downloads it first (with autoplay) for any other
     * value.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * These four menu items are assigned in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every update method checks them for null before toggling visibility.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private AudioService audioService;
    /**
     * serviceBound becomes true only after onServiceConnected receives a live service.
     * serviceBindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time while a connection is pending, and onStop still unbinds even if the connection
     * never arrived.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Obtained in onCreate and used in onStart and onStop, so onCreate must run before the
     * receivers are registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Same pairing as serviceBound and serviceBindRequested, for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;

    /**
     * Posts the delayed status restore that follows a DELETED broadcast from the cache service.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped by the blink runnable on every run; it picks whether the current-time label is shown
     * or hidden on that run.
     */
    private boolean blinkVisible;

    /**
     * Default ARGB tint for the controls. applyToolbarTint replaces it with a contrast color from
     * the toolbar theme or with the swatch text color.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Last vibrant color from onToolbarSwatchReady, used as the background of the controls bar and
     * the episode header.
     */
    private int toolbarColor;

    /**
     * The view fields below are looked up lazily on first use; onStop clears statusText and
     * seekBar so they are found again when the screen comes back.
     */
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private ProgressBar downloadProgress;

    /**
     * Kept as fields so updatePlayButtons can swap the click handler of the buttons container
     * between play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Item ids for the long-press context menu built in onCreateContextMenu and handled in
     * onContextItemSelected. addMenuItemIfAbsent looks items up by these ids, so building the menu
     * again does not add duplicates.
     */
    private static final int CTX_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_ID_DOWNLOAD = 12;
    private static final int CTX_ID_CANCEL = 13;
    private static final int CTX_ID_STREAM = 14;
    private static final int CTX_ID_PLAY = 15;
    private static final int CTX_ID_PAUSE = 16;
    private static final int CTX_ID_STOP = 17;
    private static final int CTX_ID_REWIND = 18;
    private static final int CTX_ID_DELETE = 19;

    /**
     * Lazily finds and caches the {@link SeekBar}.
     *
     * @return the cached seek bar, or {@code null} if not in the view tree
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache status for the given file, or a fallback when the
     * cache service is not yet bound or has no status for it.
     *
     * @param filePath   file path or URI
     * @param fallback   status to return if no info is available
     * @return the cache state
     */
    private CacheItem.CacheState getCacheStatusOr(String filePath, CacheItem.CacheState fallback) {
        // Example: with the cache service bound and getStatus returning DOWNLOADED, the result is
        // DOWNLOADED; if it returns NONE and the fallback is PLAYING, the result is PLAYING; with
        // no cache service, the fallback is returned directly.
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    /**
     * Applies the toolbar icon tint to all playback controls and labels.
     *
     * @param color tint color to apply, or -1 to resolve it from the toolbar theme
     */
    private void applyToolbarTint(int color) {
        // -1 is the sentinel for resolving the color from the theme. The resolved contrast color
        // against the toolbar's primary color is used only when the theme defines toolbar_theme;
        // otherwise tintColor keeps its previous value. Because -1 is also the int form of
        // 0xFFFFFFFF, an opaque white passed in takes this branch too.
        if (color == -1) {
            // Check for toolbar_theme attribute
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
                color = ThemeUtils.getContrastColor(primaryColor);
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        // The views are looked up again on every call and each one is null-checked, so this works
        // both before and after the controls layout has been inflated into its stub.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) current.setTextColor(tintColor);
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) status.setTextColor(tintColor);
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) total.setTextColor(tintColor);
        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null) track.setTextColor(tintColor);
        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) date.setTextColor(tintColor);
    }

    /**
     * On connection, this reconciles the screen's playlist with the service's playlist, refreshes
     * the seek bar and menu, and adopts the service's playlist when this screen starts without
     * one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, and get() may return null; in that
            // case the method returns before serviceBound is set, and nothing else runs.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;
            // updateSeekBar needs audioService, so it has to run after the assignment above.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Four cases follow. If the service has no tracks, it receives this playlist. If
                // the service already holds the same list, the screen adopts the service's
                // instance. If it holds a different list that is not Preparing, Playing or Paused,
                // it is replaced. If it holds a different list that is busy, it is left alone so
                // ongoing playback is not cut off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this class also puts into every PLAYER_TYPE extra
                    // it sends, and checks in the STATE_CHANGED handler and in the restart branch
                    // below.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playerState != AudioService.PlayerState.Preparing && servicePlaylist.playerState != AudioService.PlayerState.Playing
                            && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The options menu is recomputed now because onPrepareOptionsMenu reads
                // audioService, which has only just become available.
                supportInvalidateOptionsMenu();

                // When the service is paused on exactly the displayed item, the time label stops
                // blinking, matching what the Paused branch of the state receiver does.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // With no playlist of its own (for example after a restart), the screen takes over
                // the service's playlist, but only when it has player type 2 and belongs here. It
                // belongs here when its ownerClassName equals this class name, or when this class
                // name contains its ownerName.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String clsName = getClass().getName();

                    if (clsName.equals(servicePlaylist.ownerClassName) || clsName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        // serviceBindRequested is left true, so onStart does not bind again while the system may
        // still reconnect, and onStop still unbinds.
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // cacheServiceBound is set even when get() returns null, which is why onStart also
            // checks audioCacheService before calling it.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The same selectFile and mergeAndDelete pair runs again in onStart when the
                // service is already bound; the LOADED receiver reacts to either of these two file
                // names.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast39962_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // The saved position is restored only when the playback service is not
                        // already on this episode; otherwise updateSeekBar has just shown the live
                        // position, and restoring would overwrite it.
                        if (audioService == null || !(playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex)) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * A tap on play uses the preferred playMode; the context menu can force streaming instead.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39962_activity_title);

        // After a successful inflate the stub leaves the view hierarchy, so this lookup finds
        // nothing if the controls are already in place.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated episode_controls layout, so they can only be found
        // after the stub above has been inflated. Registering them for a context menu gives them
        // the long-press menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) registerForContextMenu(buttonsView);
        // contentId is resolved only while it still holds its initial -1.
        if (contentId == -1) this.contentId = AppColorResolver.resolveContentId(this, "com.mivorio.dev603083.app839623.Podcast39962");

        // The restored trackIndex is also what onStart loads when it sets up the playlist, so the
        // saved episode is shown again even if no playlist is available at this point.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39962_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarTint to resolve the tint from the theme; onToolbarSwatchReady may
        // later replace it with a concrete text color.
        applyToolbarTint(-1);
    }

    /**
     * Receives audio playback broadcasts (state, position, track and error
     * changes) and updates the controls and status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev603083.app839623.extra.CURRENT_ITEM");

                // A state is applied only when it comes from player type 2, concerns the
                // playlist's current index, that index is the displayed episode, and the broadcast
                // item matches it. Any other state means something else is active, so the controls
                // fall back to a stopped look: seek bar at zero, play button shown, and the time
                // label blinking.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the STATE extra is missing or names no PlayerState,
                    // so the sender must always include a valid state name.
                    AudioService.PlayerState audioState = AudioService.PlayerState.valueOf(state);
                    updatePlayButtons(audioState == AudioService.PlayerState.Playing);
                    CacheItem.CacheState status;

                    // Example: Playing on a file whose cache status is DOWNLOADED shows
                    // DOWNLOADED, and with no cache entry shows PLAYING. Paused shows PAUSED
                    // whatever the cache says. Stopped resets the seek bar and shows the cache
                    // status or STOPPED, which setStatusText renders as empty text.
                    if (audioState == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        status = getCacheStatusOr(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                    } else if (audioState == AudioService.PlayerState.Paused) {
                        stopBlinking();
                        status = CacheItem.CacheState.PAUSED;
                    } else if (audioState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        status = getCacheStatusOr(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                    } else if (audioState == AudioService.PlayerState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            // Don't override a cached file with "Buffering..."
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() &&
                                (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        // States other than the four handled above change nothing beyond the play
                        // buttons already updated.
                        return;
                    }

                    setStatusText(status);

                    // Only a Playing state can make the go-to-current-track item appear or
                    // disappear, so it is refreshed only then.
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILE");

                // The position goes both to the seek bar and to the cache's saved progress, so a
                // later restoreProgress or a play from the seek bar resumes at this point.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatPosition(pos));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, pos);
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. loadTrack ignores an index for which the
                // playlist has no item, so the screen stays on its episode in that case.
                int index = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", -1);

                if (index != trackIndex) loadTrack(index);
            } else if ("com.mivorio.dev603083.app839623.broadcast.ERROR".equals(action)) {
                // Playback errors are shown while the service is bound, without checking which
                // file they concern.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives file download progress, cancel and error broadcasts and updates
     * the status text and download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app839623.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app839623.extra.TOTAL_BYTES", 0L);

                    // A positive total gives an "x of y" message and a determinate bar. Both byte
                    // counts go through TimeFormatter.scaleProgress before reaching the int-based
                    // ProgressBar. With an unknown total of 0, only the bytes received so far are
                    // shown, and the bar is left as it is.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatTransferProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.scaleProgress(progressBytes);
                        int max = TimeFormatter.scaleProgress(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // Example: scaled progress 50 with max 100 keeps the bar visible; 100
                            // of 100 hides it, because the download is complete.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatTransfer(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                    return;
                }
            } else if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
                    String msg = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");

                    // A non-empty message from the downloader is shown inside the error_message
                    // string; otherwise the generic ERROR state text is used.
                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Receives audio cache service broadcasts: LOADED, DOWNLOADING,
     * DOWNLOADED / ALREADY_IN_CACHE, DELETED, CANCELLED, ERROR and
     * STATUS_CHANGE, and updates the status text and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED is relevant for either of the two cache file names the connection selects and
            // merges, because both can change what is cached for this episode.
            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39962_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (from != null && from.length() > 0 && from.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
                // the menus are updated, and the file is marked DOWNLOADED in the cache.
                String url = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Completion is recorded together with the service's current position when the
                    // service is on this episode. -1 means none, so only the status is set.
                    if (url != null && audioCacheService != null && playlist != null) {
                        int pos = -1;
                        if (isCurrentTrackPlaying()) {
                            pos = audioService.getCurrentPosition();
                        }

                        if (pos != -1) {
                            audioCacheService.setProgressAndStatus(url, pos, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Shows "deleted" for 4500 ms, then restores the real status: PLAYING or
                    // PAUSED from the playback service if it is bound, otherwise the cache status
                    // of the displayed file. Every service reference is null-checked inside the
                    // runnable, so it still completes if the screen has been stopped and both
                    // services released in the meantime.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast39962_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentFileUri())) {
                    String msg = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");

                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE uses the FILE extra rather than FROM_URI. Enum.valueOf throws if
                // STATUS names no CacheState.
                String file = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Starts the audio playback service with the given intent and binds to it.
     *
     * @param audioIntent intent describing what track/playlist to play
     */
    private void startAudioService(Intent audioIntent) {
        // startService comes first so the service keeps running after onStop unbinds. If a bind is
        // still needed, onServiceConnected refreshes the seek bar; if the service is already
        // bound, the refresh happens here.
        startService(audioIntent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds a context menu item only if it isn't already there.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    /**
     * Updates the status text TextView with the string representation of the cache state.
     *
     * @param state cache state to display
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);

        if (statusText != null) {
            // STOPPED and READY show no status text at all; every other state shows its display
            // text.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    /**
     * Sends a play intent to the AudioService. A downloadable file that is not
     * cached is either streamed or, in download mode, downloaded via the
     * AudioCacheService.
     *
     * @param playerType play mode to use
     */
    private void playTrack(PlayerType playerType) {
        // Nothing happens when there is no playlist or trackIndex is out of range. When the
        // service is bound, it is handed this playlist before the PLAY intent, so the intent's
        // TRACK_INDEX refers to the same list.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaybackRequested(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and bundled assets go straight to the service, without any cache
                // check.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    playIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
                    // The seek bar's position is both sent as SEEK_TO and stored as saved
                    // progress, so playback starts wherever the bar shows, including a position
                    // restored from the cache or dragged while nothing was playing.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!item.isCacheDisabled() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasCachedFile(item.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // A cached file is played; the status reads STREAMING only when the
                            // service is already streaming this same file, otherwise PLAYING.
                            setStatusText((audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(playIntent);
                            return;
                        } else {
                            // For an uncached file in STREAM mode the status reads PLAYING only
                            // when the service is already playing a cached copy of this file,
                            // otherwise STREAMING.
                            if (playerType == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                playIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                setStatusText((audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(playIntent);
                                return;
                            } else if (canDownload(item.uri)) {
                                String url = item.uri;

                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageWritable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        // Autoplay on, with the play PendingIntent the service
                                        // sends, as in the Download and play item: playback once
                                        // the download finishes.
                                        if (!audioCacheService.downloadWithIntent(url, false, true, Podcast39962.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.nextCode()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Toggles the play/pause button visibility based on whether audio is playing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // While playing, a tap anywhere on the buttons container pauses; otherwise it plays. The
        // two buttons swap visibility to match.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks if a file is in a state where download can be triggered (not already
     * queued, downloading, downloaded or playing).
     */
    private boolean canDownload(String url) {
        // Example: status NONE, STREAMING or PAUSED allows a download; QUEUED, DOWNLOADING,
        // DOWNLOADED or PLAYING does not. With no cache service the answer is false.
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(url);

        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Loads and displays a track at the given index in the playlist.
     * Updates title, date, artist, duration, cache status and saved position.
     */
    private void loadTrack(int index) {
        // An index without an item leaves trackIndex and all views unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";

                // A parsable pubDate is shown relative to now, abbreviated to minute resolution;
                // if DateParser cannot parse it, the raw pubDate text is shown instead.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date parsed = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (parsed != null) {
                        date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);

                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // The position is shown one-based: index 0 in a playlist of 12 gives the
                    // arguments 1 and 12 to the x_of_y string.
                    String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackStr);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);

                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);

                if (descriptionTextView != null) {
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                String artist = item.artist;

                if (artist != null && artist.length() > 0) {
                    if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Order matters here. The cache status comes first, the progress bar is hidden
                // unless this file is downloading, then the saved position is restored. The
                // duration then sets the seek bar max to duration * 1000, which updateSeekBar
                // replaces with the service's own duration when the service is on this episode.
                updateCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);

                // Without a positive duration, neither the total-time label nor the seek bar max
                // is touched.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateDownloadMenuItems();
                // syncWithAudioService runs last so the live player state overrides the
                // cache-based status set above.
                syncWithAudioService();
                getActivityTitleForAnalytics();

                StringBuilder sb = new StringBuilder();

                sb.append("Podcast").append(" (").append(AppColorResolver.resolve(Podcast39962_Episode.this, this.contentId)).append(")");
            }
        }
    }

    /**
     * Checks if the loaded playlist is the one held by the audio service.
     */
    private boolean isPlaylistActive() {
        // Compares whole playlists only; the service may be on a different track of the same list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks if a file is currently downloading (DOWNLOADING status).
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(file);

        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks if the displayed track is the playlist's current track.
     */
    private boolean isCurrentTrack() {
        // Uses the playlist's own current index. It reflects the service only when this screen
        // adopted the service's playlist instance.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns true if a file is queued or actively downloading.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(file);

        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks if the service's current track is the displayed track.
     */
    private boolean isCurrentTrackPlaying() {
        // True whenever the service holds the same playlist at the displayed index, whether
        // playing, paused or stopped; callers add isPlaying or isPaused checks where the state
        // matters.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Checks if the given file matches the currently displayed track's URI.
     */
    private boolean isCurrentFile(String file) {
        // A null or zero-length name never matches, so broadcasts without a file are ignored.
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }

    /**
     * Returns the cache status for a file, or NONE if no cache service is available.
     */
    private CacheItem.CacheState getCacheStatus(String file) {
        return audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
    }

    /**
     * Handles pause button press: if the displayed track is the service's current
     * track, sets its file status to PAUSED and sends a PAUSE intent to the service.
     */
    private void pausePlayback() {
        // Pausing applies only when the service is on this episode. The cache status is set to
        // PAUSED before the intent is sent, so it is already stored when the service's own state
        // broadcast arrives.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns the current seek bar progress, or 0 if there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Sets the status text to an arbitrary message (not cache state based).
     */
    private void setStatusMessage(String msg) {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(msg);
    }

    /**
     * Returns the URI of the currently displayed track from the playlist.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Fetches the current cache status for the file and updates the status text.
     */
    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(file));
        }
    }

    /**
     * Hides the download progress indicator.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the saved playback position for a file into the seek bar.
     */
    private void restoreProgress(String file) {
        // Only a positive saved position is applied; zero or a missing entry leaves the seek bar
        // and time label as they are.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatPosition(progress));
            }
        }
    }

    /**
     * Shows or hides the "Go to current track" menu item depending on whether
     * the displayed track differs from the service's current track.
     */
    private void updateGotoTrackItem() {
        // Visible when the service is bound, an episode is loaded, the service holds this
        // playlist, and the displayed episode is not the playlist's current one. The menu is
        // invalidated only when visibility actually changes.
        if (goToCurrentTrackItem != null) {
            boolean needsRefresh = false;
            boolean oldVisible = goToCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (oldVisible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                needsRefresh = true;
            }
            if (needsRefresh) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the total duration display.
     */
    private void setTotalTime(String dur) {
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(dur);
    }

    /**
     * Shows or hides the Download, Cancel Download, and Delete menu items depending
     * on the current cache state of the displayed track.
     */
    private void updateDownloadMenuItems() {
        // redraw collects whether any item changed, so supportInvalidateOptionsMenu runs at most
        // once and only when needed.
        boolean redraw = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and Cancel are considered only for a downloadable item that has no cached
            // file, Delete only for a cached one. onPrepareOptionsMenu recomputes all three,
            // including downloadEnabled too, when the menu is next prepared.
            boolean showDownload = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(file);

            if (showDownload) {
                if (downloadItem != null) {
                    boolean oldVisible = downloadItem.isVisible();
                    boolean newVisible = showDownload && canDownload(file);

                    if (oldVisible != newVisible) {
                        downloadItem.setVisible(newVisible);
                        redraw = true;
                    }
                }

                if (cancelDownloadItem != null) {
                    boolean oldVisible = cancelDownloadItem.isVisible();
                    boolean newVisible = showDownload && isQueuedOrDownloading(file);

                    if (oldVisible != newVisible) {
                        cancelDownloadItem.setVisible(newVisible);
                        redraw = true;
                    }
                }

                if (deleteItem != null) {
                    boolean oldVisible = deleteItem.isVisible();
                    boolean newVisible = showDownload && audioCacheService.hasCachedFile(getCurrentFileUri());

                    if (oldVisible != newVisible) {
                        deleteItem.setVisible(newVisible);
                        redraw = true;
                    }
                }
            } else {
                // The file is either cached or not downloadable: Download and Cancel are hidden,
                // and Delete follows whether a cached file exists.
                if (downloadItem != null && downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    redraw = true;
                }

                if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    redraw = true;
                }

                if (deleteItem != null && deleteItem.isVisible() != audioCacheService.hasCachedFile(file)) {
                    deleteItem.setVisible(audioCacheService.hasCachedFile(file));
                    redraw = true;
                }
            }
        } else {
            // Without a cache service or a playlist, nothing can be downloaded or deleted, so all
            // three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                redraw = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                redraw = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                redraw = true;
            }
        }

        if (redraw) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazily finds and sets the current time TextView to the given string.
     */
    private void setCurrentTime(String time) {
        if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(time);
    }

    /**
     * Synchronizes the UI with the current state of the AudioService: play/pause
     * buttons, seek bar position, status text, and blinking indicator.
     */
    private void syncWithAudioService() {
        // Applies the same state mapping as the STATE_CHANGED handler, but reads the state
        // straight from the service and does not check that the service is on this episode.
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            AudioService.PlayerState state = audioService.getPlayerState();
            CacheItem.CacheState status;

            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                startBlinking();
                status = getCacheStatusOr(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlayerState.Paused) {
                stopBlinking();
                status = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startBlinking();
                status = getCacheStatusOr(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlayerState.Preparing) {
                startBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() &&
                        (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                return;
            }

            setStatusText(status);
        }
    }

    /**
     * Resets the seek bar to 0 and sets the current time to "0:00".
     */
    private void resetSeekBar() {
        // Also used when the displayed episode is not the one the service reports; the saved
        // progress in the cache is left untouched.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Initializes the seek bar from the current AudioService state (max duration,
     * position) when it holds the displayed track, otherwise from the saved position.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call. Nothing happens until the playback
        // service is bound.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean matchesCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            // Live path. Example: the service has this episode loaded with duration 180000 and
            // position 42000; the max becomes 180000, the progress 42000, and both labels come
            // from formatPosition. A position of 0 or less shows "0:00".
            if (audioService.isMediaLoaded() && matchesCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();

                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatPosition(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int dur = audioService.getDuration();
                setTotalTime(dur > 0 ? TimeFormatter.formatPosition(dur) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-per-second refresh; progressUpdater reposts itself only
                    // while the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Otherwise the saved progress from the cache is shown, or zero when there is none
                // or the cache service is unavailable.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatPosition(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. A user drag seeks the service only when it
            // is on this episode; in every case the position goes to the label and the saved
            // progress, so the next play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean matchesCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        if (matchesCurrentTrack) audioService.seekTo(pos);
                        setCurrentTime(TimeFormatter.formatPosition(pos));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), pos);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) { }
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // Shows the pause button only when the service is playing this very episode.
            updatePlayButtons(audioService.isPlaying() && matchesCurrentTrack);
        }
    }

    /**
     * Notifies the blink handler of the current time TextView; used while paused.
     */
    private void stopBlinking() {
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    /**
     * Notifies the blink handler and makes the current time TextView visible.
     */
    private void startBlinking() {
        // Blinking starts only once the time label has been cached by setCurrentTime or
        // applyToolbarTint's lookups; before that, this call does nothing.
        if (blinkHandler != null && timeCurrent != null) {
            blinkHandler.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run shows or hides the time label and then flips blinkVisible. Example: with
     * blinkVisible false the label becomes INVISIBLE and the flag turns true, so the next run
     * shows it again.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The refresh runs while the service is playing or paused, updates the bar only for the
     * displayed episode, and reposts itself only while playing, so a pause ends the loop until
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean matchesCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                if (matchesCurrentTrack) {
                    int pos = audioService.getCurrentPosition();

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatPosition(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast39962_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index;

            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is only bound here, not started, so it can be created for this
        // screen without being kept alive by it. startAudioService starts it when playback is
        // requested.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev603083.app839623.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it outlives onStop. If it is already
        // bound, the cache files are selected and merged again, as on first connection.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent audioCacheIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast39962_cache.dat");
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Usually the services are still connecting at this point, and the call does nothing;
        // onServiceConnected repeats it once the playback service arrives.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving happens before unbinding, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding also happens when the bind was only requested; clearing both flags lets the
        // next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so that the lazy getters look the views up afresh after the screen restarts.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to item is shown only when the service holds this playlist, the playlist has a
        // current index, and that index is not the displayed one.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();

                goToCurrentTrackItem.setVisible(samePlaylist && current != -1  && current != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Recomputes all three download items from scratch, unlike updateDownloadMenuItems, which
        // only toggles the ones that changed.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownload = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(file);

            if (downloadItem != null) downloadItem.setVisible(showDownload && canDownload(file));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(file));
            if (deleteItem != null) deleteItem.setVisible(audioCacheService.hasCachedFile(getCurrentFileUri()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are kept so the item visibility can be changed later without rebuilding
        // the menu.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Uncached downloadable file: download entries when allowed, Cancel while queued or
            // downloading, Stream unless the file is already streaming, downloading, downloaded,
            // playing or paused, plus Pause and Stop for the service's current episode.
            if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFileUri())) {
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, CTX_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, CTX_ID_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, CTX_ID_CANCEL, R.string.audio_context_menu_cancel_download);
                }
                String file = getCurrentFileUri();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(file);
                    canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, CTX_ID_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CTX_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, CTX_ID_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentTrackPlaying returns false, so Play is offered and
                // isPlaying is never reached.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CTX_ID_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CTX_ID_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CTX_ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, CTX_ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the seek bar shows a position past zero, even if the
            // service is not on this episode.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, CTX_ID_REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.hasCachedFile(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, CTX_ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The cases that end with break (stream, play, and download-and-play with an item) reach
        // the analytics call after the switch; the others return directly.
        switch (item.getItemId()) {
            case CTX_ID_STREAM :
                playTrack(PlayerType.STREAM);
                break;
            case CTX_ID_PLAY :
                playTrack(playMode);
                break;
            case CTX_ID_PAUSE :
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CTX_ID_STOP :
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev603083.app839623.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CTX_ID_REWIND :
                if (isPlaylistActive()) {
                    // The saved progress is reset for the playlist's current item, and the seek
                    // bar only when the service is on the displayed episode.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case CTX_ID_DELETE :
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case CTX_ID_DOWNLOAD :
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // A fresh request code from RequestCodes.nextCode keeps this PendingIntent from
            // matching and replacing an earlier one. Without a bound service, the same download
            // with autoplay is requested through a DOWNLOAD intent carrying the play intent as an
            // extra.
            case CTX_ID_DOWNLOAD_AND_PLAY : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        int requestCode = RequestCodes.nextCode();
                        PendingIntent playIntent = Podcast39962.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.downloadWithIntent(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case CTX_ID_CANCEL :
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            default :
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current episode, or shows a toast when there is no playlist
            // or no current index.
            case R.id.goto_current_track : {
                int index = -1;
                int toastId = 0;

                if (playlist != null) {
                    index = playlist.getCurrentIndex();

                    if (index == -1) toastId = R.string.no_current_track;
                } else {
                    toastId = R.string.error_no_playlist;
                }

                if (index != -1) {
                    loadTrack(index);
                    return true;
                }

                Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                return true;
            } case R.id.share :
                String title = "";
                String text = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        title = audioItem.title;

                        String author = audioItem.author;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.pubDate;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasAuthor || hasArtist || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasArtist) title += ", " + artist;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasArtist) {
                                title += artist;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null) title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }

                        title += " ";

                        title += audioItem.uri;
                    }
                    text = title;
                }

                // Plain-text share intent; the text is wrapped in the listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                text = getString(R.string.listening_to, text);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            case R.id.download :
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download :
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case R.id.delete :
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;
            case R.id.rewind :
                // Same rewind as the context menu entry: the service seeks to 0, the current
                // item's saved progress becomes 0, and the bar resets for the displayed episode.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case R.id.stop :
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev603083.app839623.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            default :
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no vibrant color, leaving the backgrounds unchanged. The text color goes to
        // applyToolbarTint, where -1 again means resolving from the theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null) bar.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) header.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(textColor);
    }

    /**
     * A reused instance takes the manager's playlist when it has one, and loads TRACK_INDEX only
     * when the extra is present.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast39962_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) loadTrack(index);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared NavigationChecker with the "material" argument.
        return activityHelper.isParentReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    protected String getActivityTitleForAnalytics() {
        // Returns the screen title string; the click and context menu handlers call it after
        // starting playback.
        return getString(R.string.Podcast39962_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container used in onCreate.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
