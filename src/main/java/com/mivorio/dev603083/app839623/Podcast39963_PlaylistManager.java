package com.mivorio.dev603083.app839623;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Background service that loads, expands and saves playlists and reports its progress through local broadcasts.
 *
 * @see android.app.IntentService
 */
public class Podcast39963_PlaylistManager extends IntentService {

    /**
     * The shared preference file to use for saving the status.
     */
    private static final String STATUS_PREF_FILE = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager";

    /**
     * Every action and broadcast name below begins with the prefix returned by getActionPrefix();
     * the extra names use a different, shorter prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app839623.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev603083.app839623.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app839623.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app839623.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app839623.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app839623.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app839623.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app839623.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.broadcast.ERROR";

    /**
     * The status of this service as it performs each task.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Indicates that this service has been cancelled.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The playlist shared between the load, expand and save steps.
     */
    private static Playlist sharedPlaylist;

    /**
     * Sends broadcasts to any interested local broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast39963_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent().
        super("Podcast39963_PlaylistManager");
    }

    /**
     * Creates an intent for the load action.
     *
     * @param context  context to create the intent for.
     * @param filename filename of the playlist to load.
     * @return an {@link Intent} with the load action.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39963_PlaylistManager.class);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Returns null unless the load finished uncancelled and the saved copy is fresh enough; the
     * status records which case happened.
     */
    private Playlist loadPlaylist(final String filename, final long maxage) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long timeStarted = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Age counts from when this load started, not when it finished. Example:
                    // maxage of one day is 86,400,000 ms, so a timestamp 90,000,000 ms older is
                    // STALE. A timestamp later than the start gives a negative age, which is also
                    // STALE.
                    final long ageMillis = timeStarted - loader.saveTimestamp;
                    // A maxage of zero or less accepts any age, including a negative one.
                    if (maxage <= 0 || (ageMillis >= 0 && ageMillis <= maxage)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load here, before the LOADED broadcast goes
                        // out and before the shared playlist is replaced.
                        AudioService.onPlaylistLoaded(playlist); // Let AudioService know a playlist has been loaded.
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Some IO error occurred.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status of the playlist manager, read from preferences, or {@link PlaylistStatus#UNKNOWN} if
     * it hasn't been set or the preferences can't be read.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // The names stored must match a PlaylistStatus constant; valueOf throws
        // IllegalArgumentException for any other text.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    /**
     * Returns the prefix - used for constructing intent action names, etc.
     * @return the prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev603083.app839623.Podcast39963.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        // Static, so a playlist loaded by one instance of the service is still there for an expand
        // or save handled by a later one.
        sharedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist p, final String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError() copies the current status into the broadcast, so the status has to
            // be set first.
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is also written to preferences so the static is...() queries can read it
        // without a running instance.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Update the status preference.
     *
     * @param key    key in the shared preferences to write to.
     * @param status the status to write.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit() writes before returning, so a readStatus() right afterwards sees the
                // new value.
                e.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast the error.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last; callers set the failure status before calling
        // this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the shared playlist.
     *
     * @return the shared playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Indicates if the playlist manager is currently expanding a playlist.
     *
     * @param context context used to read the stored status.
     * @return <code>true</code> if expanding the playlist, <code>false</code> otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist manager is currently loading or expanding a playlist.
     *
     * @param context context used to read the stored status.
     * @return <code>true</code> if loading or expanding the playlist, <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist manager is currently saving or expanding a playlist.
     *
     * @param context context used to read the stored status.
     * @return <code>true</code> if saving or expanding the playlist, <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not stopped here; only loading or saving started while the status
        // is something else is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents are handled one at a time on the worker thread, so a cancel cannot reach this
        // method while other work is running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default the maximum cache age to one day.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxage);
                    // Checked after the load because a cancel from onStartCommand() can arrive
                    // while loadPlaylist() is running. An expander cancelled by an earlier intent
                    // also counts.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast playlist loaded.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept in the static field so that a later EXPAND intent can read it.
                            setSharedPlaylist(playlist); // Keep the playlist so it can be expanded later.
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else { // Cancelled loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else { // Bad filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last load or setSharedPlaylist() left, not a file named in
                // this intent.
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array ids must be supplied; for a missing extra the id is 0, which
                    // names no resource, and getStringArray() then throws.
                    final int idFilesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int idTitlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int idDescriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int idTrackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expanded = null;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] rawFiles = res.getStringArray(idFilesRes);
                                final String[] rawTitles = res.getStringArray(idTitlesRes);
                                final String[] rawDescriptions = res.getStringArray(idDescriptionsRes);
                                final String[] trackTypes = res.getStringArray(idTrackTypesRes);
                                // Copy the playlist's details into the builder.
                                expander.author = playlist.author;
                                expander.homepageUrl = playlist.homepageUrl;
                                expander.description = playlist.description;
                                expander.language = playlist.language;
                                expanded = expander.addTracks(rawFiles, rawTitles, rawDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may have been cancelled through onStartCommand() while
                    // addTracks() or build() was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it replaces the
                            // shared one.
                            AudioService.onPlaylistExpanded(expanded); // Let AudioService know that the expansion is done.
                            // Broadcast playlist expanded.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(expanded); // The expanded playlist becomes the shared one.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                            // Saving happens after the EXPANDED broadcast, so receivers see it
                            // before any SAVED or error broadcast.
                            if (save) {
                                savePlaylist(expanded, filename);
                            }
                        } else { // Bad or cancelled expanding.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else { // No playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist() sets SAVING again, or ERROR_SAVING if there is nothing to save or
                // no filename.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which is the only way to reach
        // work already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Stop any loading, saving or expanding in progress.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
