/*
 * Shows a podcast episode list and turns row taps, context-menu picks and option-menu picks into
 * intents for a bound audio playback service and a bound audio cache service. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by a playlist
 * manager service; the result comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs it and hands it to the audio service. onStart binds both services and registers four
 * local receivers, and onStop saves, unbinds and unregisters them, so connection callbacks and
 * receivers run only between those two calls. Each service connection, and each cache LOADED
 * broadcast, starts a CacheSyncTask that matches every row's cache state to the files on disk and
 * to what the audio service is playing. A waiting dialog and a track-info dialog show looked-up
 * metadata, and their fields go into instance state so both survive recreation.
 */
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

public class Podcast39964 extends MivorioActivity
        implements View.OnClickListener, EpisodeListAdapter.OnEpisodeClickListener,
        EpisodeListAdapter.OnEpisodeMenuListener {

    /**
     * Shared preference file holding only REPEAT_MODE here; saveRepeatMode writes it and
     * PlaylistManagerReceiver reads it. Scroll and track state go instead to getPreferences, which
     * is private to this activity.
     */
    private static final String KEY_SAVED_PREFERENCES_FILENAME = "com.mivorio.dev603083.app839623.SoundBoardActivity";

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context-menu item carries one of these as its group id, which picks the action in
     * onContextItemSelected, while its item id carries the row position set in buildContextMenu.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    // Permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM serve both as runtime permission
     * request codes and as the value of pendingPermissionRequestCode, which later picks the
     * RingtoneManager type. REQUESTED_PERMISSION_SET_RESULT is the activity result code for the
     * system write-settings screen and lies outside that 1 to 3 range, so onActivityResult can
     * tell it apart.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUESTED_PERMISSION_SET_RESULT = 50;

    // Dialog ids
    static final int DIALOG_SONG_INFO = 2;
    /**
     * Ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; the waiting dialog is always replaced by the info dialog once a lookup
     * ends.
     */
    static final int DIALOG_WAITING_FOR_INFO = 3;

    /**
     * Static and set to true, so it applies to every instance; buildContextMenu offers the
     * download entries only while it is true.
     */
    private static boolean downloadAllowed = true;

    private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();

    /**
     * Set in onServiceConnected and cleared in onDestroy, so it can be null whenever a callback
     * runs; every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceStarted is set in onStart before the bind completes and cacheServiceBound once
     * it has; onStop unbinds when either is true, so a bind still under way is also released, and
     * clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started sync pass; onStop cancels that one. A new pass is
     * created on each service connection and on each cache LOADED broadcast.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for DIALOG_SONG_INFO; onPrepareDialog fills the views inside it
     * and onSaveInstanceState reads its scroll offset, so both need the dialog to have been
     * created first.
     */
    private View trackInfoView;

    // State of the track info dialog
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo or by the TrackInfoCallback in onPrepareDialog, read by
     * onPrepareDialog, written to the bundle in onSaveInstanceState and read back in onCreate; a
     * null or empty field hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. Non-null means a lookup is pending: onPrepareDialog
     * starts it for the waiting dialog, and the value is saved as "GettingTrackInfo" so a
     * recreated activity looks it up again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, held so the waiting dialog's cancel listener and onDestroy can cancel
     * it; set to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * An item with exactly this uri gets no server lookup in onPrepareDialog and opens with empty
     * server data. It is volatile, so a write made on any thread is seen by the main thread, and
     * it is saved across recreation.
     */
    volatile String lastBadStreamUri;

    /**
     * Decides the loading path in onCreate, whether onStop saves the playlist, and whether
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists, and it is saved across recreation so the menu matches after rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up; OK and cancel clear it, and
     * refreshTrackInfoDialog, onPrepareDialog and onSaveInstanceState all depend on it.
     */
    boolean showingTrackInfo;

    /**
     * After onServiceConnected finds the service holding the same list, this field is the very
     * object the service holds, so index or state changes made here are seen by the service too.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Stays -1 until onCreate resolves it; the share actions use it for the fallback text when a
     * track gives no description.
     */
    int appTitleId = -1;
    /**
     * A request code and row waiting for a permission step; -1 means nothing is waiting. Every
     * exit path (grant, denial, dialog cancel, negative button) resets both together.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick repeated taps on the repeat indicator replace the shown
     * text instead of queuing one toast per tap.
     */
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;
    /**
     * audioServiceStartRequested is set when a bind is asked for and audioServiceBound when it
     * completes; onStart binds only when both are false, which stops a second bind while the first
     * is pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStartRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeHidden = false;
    /**
     * Created without a Looper on the thread that builds the activity, the main thread, so
     * runnables posted from lookup callbacks can safely touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
     * by whichever of onServiceConnected or setupAdapter first sees both a playlist and a service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, a service already holding a non-empty copy of the same list has that copy
     * adopted here and shown by the adapter; a service with no list or an empty one is given this
     * playlist instead. A sync pass then runs and the options menu is rebuilt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference; if get() yields null,
            // audioService stays null and the whole block below is skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // When the service holds a non-empty list that is not this one, nothing is handed
                // over, so the service keeps playing its other list.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUpdatesEnabled(true);

                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it takes this screen's playlist
                    // and sends updates for it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track requested by the launching intent wins over auto-play of track 0.
                // Both flags are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilding the menu makes onPrepareOptionsMenu recheck goto_current_track, which
            // needs a bound service to show.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its shared file, passes the screen's own cache file
     * name to mergeAndDelete, lets the adapter read per-row cache states and starts a sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // onStart makes the same two calls when the service is already bound, so these file
            // names must stay the same in both places.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast39964_cache.dat");

            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUpdatesEnabled(true);
            }

            // recyclerView is read without a null check here, which relies on onCreate having set
            // it before any bind can complete.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect the adapter stops reading cache states, so rows fall back to
            // their no-cache look until the service reconnects.
            cacheServiceBound = false;
            audioCache = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible, so repeated runs make it
            // blink; nothing flips until the view has been found.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Reads the playback position, moves the seek bar and the time text, and posts itself again
     * after 1000 ms only while the service is playing, so the loop ends by itself once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    // A position of -1 is shown as 0:00 rather than passed to the formatter.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatPosition(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent for a later start, such as when a download finishes. Intents that
     * differ only in extras share one PendingIntent, so callers pass a fresh request code for each
     * distinct track.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist thePlaylist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, thePlaylist, trackIndex, title), 0);
    }

    /**
     * Static, so it needs no activity state: the intent carries the track index, player type,
     * playlist id if any, the manager prefix, an optional title, and a PendingIntent that reloads
     * the playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist thePlaylist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);

        if (thePlaylist != null) {
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_ID", thePlaylist.id);
        }
        playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_MANAGER_PREFIX", Podcast39964_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.TITLE", title);
        }

        // Lets the audio service reload the playlist
        Intent loadIntent = Podcast39964_PlaylistManager.createLoadIntent(context, "Podcast39964_playlist.json");
        // The nested load intent gets its own new request code, so it never replaces another
        // PendingIntent built for the same load intent.
        playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0));

        return playIntent;
    }

    /**
     * Builds the share line "title (artist, album, date) uri" wrapped in R.string.listening_to.
     * For example, title "Ep 5", no artist, album "Show" and a pubDate that DateParser cannot read
     * give "Ep 5 (Show) ep5.mp3". An item with no title gives just its uri, and one with neither
     * title nor uri gives an empty description.
     */
    private String buildTrackDescription(AudioItem theItem) {
        String trackDescription = "";

        if (theItem != null) {
            String title = theItem.title;

            if (title != null && title.length() > 0) {
                String artist = theItem.artist;
                String album = theItem.album;
                String year = theItem.pubDate;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // A date counts only when DateParser can read it; the value is parsed again below
                // wherever it is formatted.
                boolean hasYear = year != null && DateParser.parse(year) != null;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            Date theDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            Date theDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date theDate = DateParser.parse(year);
                        // With only a date, no comma comes first, so "Ep 5" with a date becomes
                        // "Ep 5 (<date>)", the date shown with an abbreviated month in the
                        // device's format.
                        title += DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                // The title is non-empty on this branch, so a single space always separates it
                // from the uri.
                if (title.length() > 0) {
                    title += " ";
                }

                trackDescription = title + theItem.uri;
            } else {
                String uri = theItem.uri;

                if (uri != null && uri.length() > 0) {
                    trackDescription = theItem.uri;
                }
            }
        }

        // The description is wrapped in R.string.listening_to even when it is empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Records the request code and row first, because the rationale dialog and
     * onRequestPermissionsResult read them later. With storage permission already granted, the
     * ringtone is set at once; otherwise a rationale dialog or the system request comes first, and
     * the grant arrives in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener (see showConfirmDialog), so only
                        // BUTTON_POSITIVE goes on to the request and every other button drops the
                        // pending step.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39964.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                                break;

                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or an outside touch cancels the dialog without a button click, so the
                // cancel listener clears the pending pair as well.
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system dialog comes up straight away with the
                // stored request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending pair below.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequestCode = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON; maxAgeMillisecs is the oldest saved copy
     * it may accept. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.LOAD", null, this, Podcast39964_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39964_playlist.json");
        loadIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The lookup state is cleared at once, but all dialog work is posted to the main-thread
     * handler. The posted run swaps the waiting dialog for the info dialog filled from the item
     * and the server data, starting at the top.
     */
    void showTrackInfo(final AudioItem theItem, final ShoutcastInfo shoutcastInfo) {
        // We're done looking for metadata now that info has been loaded
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed dialog entirely, so the next lookup builds a
                    // fresh waiting dialog through onCreateDialog.
                    removeDialog(DIALOG_WAITING_FOR_INFO);
                    setTrackInfo(theItem, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SONG_INFO);
                    hasChangedHtml(theItem.uri);
                }
            });
        }
    }

    /** The lookup is over; the new info starts at the top. */
    void resetTrackInfoFields() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /** The next showDialog builds the info dialog and its view anew (onCreateDialog). */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_SONG_INFO);
    }

    /** An info dialog already up takes the fields again (onPrepareDialog fills the views). */
    void refreshTrackInfoDialog() {
        if (showingTrackInfo) {
            showDialog(DIALOG_SONG_INFO);
        }
    }

    /**
     * Live-stream items get a title plus a block of server figures; anything else, or a null info,
     * gets the item title alone and no server block. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem theItem, ShoutcastInfo shoutcastInfo) {
        String newShoutcast;

        // The second test compares references with the object returned by ShoutcastInfo.empty(),
        // so only that object counts as having no server data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                // With a song title the dialog title takes two lines: item title "Radio" and song
                // "Live set" become "Radio", a blank line, then "Live set".
                trackInfoTitle = theItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = theItem.title;
            }

            // A streamStatus of 0 shows as offline; any other value shows as online.
            newShoutcast = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))
                    + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))
                    + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))
                    + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = theItem.title;
            newShoutcast = "";
        }

        trackInfoShoutcast = newShoutcast;

        // No metadata for these types
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item whether or not server data was found.
        trackInfoDescription = theItem.description;
    }

    /**
     * Both buttons use one click listener, which must switch on the button it is passed;
     * dismissing with back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder theBuilder = new AlertDialog.Builder(this);
        theBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = theBuilder.create();

        dialog.show();
    }

    /**
     * This is false without a cache service or when the path is null or empty. The service maps
     * the path to a file.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(), path).exists();
    }

    /**
     * This is true for any uri other than the one held in lastBadStreamUri. A null uri gives false, so
     * no server lookup starts.
     */
    private boolean hasChangedHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadStreamUri);
    }

    /**
     * Setting a ringtone needs WRITE_SETTINGS, which on newer platforms is granted on a system
     * screen rather than through a runtime dialog. OK opens that screen for this package, and
     * onActivityResult, under REQUESTED_PERMISSION_SET_RESULT, resumes with the stored request
     * code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrackIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app839623"));
                        startActivityForResult(intent, REQUESTED_PERMISSION_SET_RESULT);
                        break;

                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrackIndex = -1;
            }
        });
    }

    // Hands the playlist to the audio service, keeping its current track where possible
    private void syncWithAudioService(Playlist newPlaylist) {
        // Only a service that already holds a list needs the index work below; one with no list is
        // simply handed newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service holds exactly the current playlist, the index work is skipped
                // and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some other list keeps it and gets nothing from this
                    // screen.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only if its item there is the one it is playing;
                    // otherwise the playing item is looked up in newPlaylist by item, then by uri.
                    // For example, a service index of -1 with the playing uri at row 4 of the new
                    // list makes row 4 current.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1 after both searches
                    // fail, leaves newPlaylist's own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so that rows and the context menu, which read
                // playlist.playerState, show the service's state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // The hand-over happens for a service with no list, one holding the current playlist
            // and one holding the same list; only the early return above skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can store it; the view is found lazily
     * and cached, and playTrack and onStop drop the cached view so the next call finds it again.
     */
    private void setStatusText(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Marks the row current in the local playlist, then hands the playlist to the service and
     * starts it with the track index and, when the cache service knows a saved position, a SEEK_TO
     * extra. For example, getProgress returning 90000 sends SEEK_TO 90000, while a negative value
     * sends none.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index changes even when no item or service is found below, so the list's
            // highlight can move without playback starting.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem theItem = null;

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            // The item comes from the adapter, so trackIndex must be an adapter position, which is
            // also the playlist index here.
            theItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (theItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdatesEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(theItem.uri);

                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekTo);
                }
            }

            // Starting the service, and not only binding it, keeps playback going after onStop
            // unbinds.
            startService(intent);
            trackTitleView = null;

            // When no connection exists yet, the same intent is used to bind so that
            // onServiceConnected follows.
            if (!audioServiceBound) {
                audioServiceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid row exist,
     * that the item is not a live stream and that the device can ring; each failure shows its own
     * toast. On success SetRingtoneService gets the item, the playlist's audio folder and the
     * type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem theItem = null;

                if (playlist.isValidIndex(index)) {
                    theItem = playlist.getItem(index);
                }

                if (theItem != null) {
                    if (!theItem.type.isLiveStream()) {
                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // are allowed on any device.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.AUDIO_ITEM", theItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            setRingtoneIntent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String toastString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for a RingtoneManager type; any other value throws
     * IllegalArgumentException, so callers pass only those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeResId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String trackAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's static storage with an empty manual playlist (storage key, play order,
     * repeat OFF, episode class), then asks the manager to fill it from four resource arrays and
     * save the result to the JSON file. The order matters: setCurrentPlaylist must run before
     * startService so the manager finds the seed.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39964_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Podcast39964/podcast_playlist_839623_603083_39964";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.playOrder = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.mivorio.dev603083.app839623.Podcast39964_Episode";

        // The playlist manager picks this one up when expanding
        Podcast39964_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The four arrays are read by index by the manager, so their entries must line up row for
        // row, as they must in onCreate's non-expandable path.
        expandIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39964_track_files);
        expandIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39964_track_titles);
        expandIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39964_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39964_track_types);
        expandIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39964_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED branch of
        // PlaylistManagerReceiver does not save again.
        expandIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh progress while expanding
        startRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as click and menu listener, and later only
     * swaps in the new playlist and cache; it then restores the saved scroll position and may
     * start auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // onStop sets the adapter's cache to null, so passing a non-null cache here reconnects
        // rows to a service bound again.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast39964));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }

        // The scroll position saved by savePlaylistState is applied each time the list content is
        // replaced.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or paused on another list. A
                // service paused on this same list is left paused, so returning to the screen does
                // not restart a paused episode.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do, and the final reset is
                // skipped.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder newPlayOrder = Playlist.PlayOrder.SEQUENTIAL;

        if (newPlayOrder == null) {
            if (playlist != null) {
                newPlayOrder = playlist.playOrder;
            } else if (audioService != null) {
                newPlayOrder = audioService.getPlayOrder();
            } else {
                newPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return newPlayOrder;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int savedScrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedScrollPosition);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current index in the activity's
     * own preferences; called from onPause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION comes back when no row is fully visible, such as for an empty list, and
            // is saved as 0.
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        // The enum name is stored, so renaming a player state constant would leave
                        // old saved values unmatched.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list is this playlist; prev and next and every
     * AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * refused a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * MEDIA_MOUNTED means mounted for reading and writing; read-only media report another state
     * and are refused.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item exists, its action view is expanded and the flag is cleared. Before the menu
     * is built, refreshInProgress stays true so onCreateOptionsMenu starts the indicator then. The
     * flag is also saved across recreation.
     */
    private void startRefreshProgress() {
        boolean startRefresh = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;
        }

        refreshInProgress = startRefresh;
    }

    /**
     * Collapses the refresh action view if the menu exists, and always clears refreshInProgress so
     * a later onCreateOptionsMenu does not start the indicator again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * The playlist is put in the manager's static storage before the SAVE request, because the
     * manager writes that copy; the PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.SAVE", null, this, Podcast39964_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39964_playlist.json");

        // Put the latest copy in global storage
        Podcast39964_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION, opens nothing.
     */
    @Override
    public void openEpisode(int position) {
        if (position < 0) {
            return;
        }

        Intent detailIntent = new Intent(this, Podcast39964_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", position);

        Podcast39964_PlaylistManager.setCurrentPlaylist(playlist);

        // The detail screen opens only after AdLoader has run its interstitial; it takes the
        // playlist from the manager's static storage and the row from "TRACK_INDEX".
        AdLoader.runAfterInterstitial(this, new IntentLauncher(this, detailIntent));
    }

    /**
     * Builds a row's menu with the row position as every item id. Without a cache service only the
     * header and the share entry appear. Remote, downloadable, uncached items get download, cancel
     * and stream entries; everything else gets play, pause, stop, rewind and delete, judged from
     * the playlist's stored player state.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            CacheItem.CacheState cacheState;

            AudioItem theItem = playlist.getItem(position);

            if (theItem != null) {
                menu.setHeaderTitle(theItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The first branch covers remote downloadable items with no cached file; local files,
            // cached files, non-downloadable items and a null item take the else branch.
            if (audioCacheService != null) {
                String fromUri;

                // Remote items that aren't cached get the download options
                if (theItem != null && theItem.isDownloadable() && !theItem.isLocalFile() && !audioCacheService.hasCachedFile(theItem.uri)) {
                    if (downloadAllowed) {
                        fromUri = theItem.uri;
                        boolean canDownload = false;

                        if (audioCacheService != null) {
                            cacheState = audioCacheService.getStatus(fromUri);

                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. An item being streamed still offers Download,
                            // while the next check hides Download and play, so a STREAMING row
                            // shows Download but not Stream.
                            canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            // Download and play is not offered while the item is streaming, since
                            // it is already playing.
                            if (audioCacheService.getStatus(theItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    fromUri = theItem.uri;
                    boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;

                    if (isDownloading) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    fromUri = theItem.uri;
                    boolean canStream = false;

                    if (audioCacheService != null) {
                        cacheState = audioCacheService.getStatus(fromUri);

                        // Stream is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add(GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // The row is the current track only if the service's list is this playlist and
                    // the row is its current index.
                    boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);

                        // Rewind is offered for the current track once playback has moved past 0,
                        // and for any other row once a saved position is above 0.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(theItem.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the playlist's player state, which syncWithAudioService
                    // copies from the service, rather than asking the service directly.
                    AudioService.PlayerState playerState = playlist.playerState;

                    // Play shows unless this row is the current track and is playing, so a paused
                    // or stopped current track can be resumed from here.
                    if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(theItem.uri) > 0) {
                        menu.add(GROUP_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when a cached file exists for the uri.
                    if (theItem != null && audioCacheService.hasCachedFile(theItem.uri)) {
                        menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added on both branches, and also when the cache service is not bound.
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39964_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen's result is handled: when writing is now allowed and a
     * request is waiting, the flow goes on to the storage-permission step; when it is not, the
     * waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUESTED_PERMISSION_SET_RESULT:
                if (canWriteSettings()) {
                    if (pendingPermissionRequestCode != -1 && pendingPermissionTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionTrackIndex = -1;
                }

                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player controls to the service. Prev and next move the service when it plays this
     * list and otherwise only move the local current row and redraw, so no playback starts.
     */
    @Override
    public void onClick(View theView) {
        if (theView == null) {
            return;
        }

        int id = theView.getId();

        // Play hands this playlist to the service first, so the index it sends refers to this
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
                startService(intent);

                trackAnalyticsEvent();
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
            // With the service on another list, only the highlighted row moves here.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL tells the playlist the move came from the user, which may be applied
                // differently from the automatic move at a track's end.
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlayOrder playOrder;
            String shuffleMsg;

            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                playOrder = Playlist.PlayOrder.SHUFFLE;
                shuffleMsg = getString(R.string.audio_shuffle_is_on);
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
                shuffleMsg = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves on from the list's current mode: off, one track, all tracks, off.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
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

    /**
     * Applies the mode to the service, the local playlist and the preference file; a null or empty
     * message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        saveRepeatMode(repeatMode);

        // Only the repeat indicator passes a message, so each tap gives a short toast naming the
        // new mode.
        if (repeatMsg != null && repeatMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(repeatMsg);
                toast.show();
            }
        }
    }

    /**
     * Stores the enum name under REPEAT_MODE; PlaylistManagerReceiver reads it with valueOf and a
     * default of "OFF", so renaming a RepeatMode constant would make stored values fail to parse.
     */
    private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getSharedPreferences(KEY_SAVED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * The item id carries the row position set in buildContextMenu; -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Every group handled below returns true, including those that do nothing because a flag
        // is off or a lookup fails.
        switch (menuItem.getGroupId()) {
            case GROUP_RINGTONE:
                // Ringtone, notification and alarm each need WRITE_SETTINGS first and storage
                // permission second; a missing write permission sends the user to the system
                // screen and resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(index);

                        if (theItem != null) {
                            // The share text is built from the chosen row, not the playing track.
                            String shareText = buildTrackDescription(theItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColorResolver.resolve(this, appTitleId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case GROUP_SHOW_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        // The metadata is loaded by a task started in onPrepareDialog
                        pendingTrackInfoItem = trackItem;
                        // pendingTrackInfoItem must be set before showDialog, because
                        // onPrepareDialog for the waiting dialog reads it to start the lookup.
                        showDialog(DIALOG_WAITING_FOR_INFO);
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Each download-and-play gets a new request code, so the PendingIntents of
                        // two rows are never merged and each plays its own track.
                        int requestCode = RequestCodes.nextCode();
                        PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, index, downloadItem.title, requestCode);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // A bound service takes the request directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY and the pending
                                // intent as extras, which also starts the service.
                                audioCacheService.downloadWithIntent(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            trackAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.uri, false);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);

                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case GROUP_STREAM:
            case GROUP_PLAY:
                // Stream and Play both go through playTrack; the service receives only the track
                // index and any saved position.
                playTrack(index);

                trackAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                // Pause and stop act only on the current track of the list the service is playing,
                // so a menu opened before the track changed does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean progressChanged = false;

                    // For the playing track, the service seeks to 0 and the saved position is
                    // reset; for any other row only the saved position is reset, and that needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setUpdatesEnabled(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        progressChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        progressChanged = true;
                    }

                    // Rows are redrawn so the progress shown for the row goes back to the start.
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);

                    if (deleteItem != null) {
                        // Without a bound cache service the delete goes as a DELETE intent; either
                        // way the service's DELETED broadcast brings a toast from
                        // AudioCacheServiceReceiver.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, which must happen before the findViewById calls
        // below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39964_activity_title);

        // recyclerView must be set here, before any service can connect, because the connection
        // callbacks read its adapter without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppColorResolver.resolve(this);
        }

        boolean isShowingInfo = false;

        // isShowingInfo becomes true if the info dialog was up or a lookup was pending; either one
        // makes an expandable playlist reload with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingInfo = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // A restored pending item lets the waiting dialog, when prepared again, start the
            // lookup anew.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isShowingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The refresh flags come from the bundle, so the indicator and refresh item return as
            // they were before recreation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent theIntent = getIntent();

        if (theIntent != null) {
            // -1 means the intent asked for no track; the value is used once the playlist and the
            // service are both ready.
            autoPlayTrack = theIntent.getIntExtra("AutoPlayTrack", -1);
            theIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is always off here, so only an explicit AutoPlayTrack
        // starts playback.
        pendingAutoPlay = false;

        // Unless the manager is loading a playlist already, an expandable one is loaded through
        // it and arrives in PlaylistManagerReceiver. A non-expandable one is built from the resource
        // arrays right away. While it loads, the refresh flags are recomputed only on first creation,
        // since a recreated activity took them from the bundle.
        if (!Podcast39964_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39964_track_types, R.array.Podcast39964_track_files);

            // The accepted age is one day, or 0 while the info dialog is being restored.
            if (playlistExpandable) {
                // An expandable playlist keeps a refresh item in the menu.
                needRefreshAction = true;

                // Reload right away while the track info is being shown, otherwise accept a day-old copy
                loadPlaylist(!showingTrackInfo && !isShowingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built from the four resource arrays straight away.
                // The new activity has not bound the service yet, so setupAdapter only fills the
                // list and auto-play waits for onServiceConnected.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Podcast39964/podcast_playlist_839623_603083_39964";

                playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast39964_track_files,
                        R.array.Podcast39964_track_titles, R.array.Podcast39964_track_descriptions,
                        R.array.Podcast39964_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.playOrder = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.itemClassName = "com.mivorio.dev603083.app839623.Podcast39964_Episode";

                playlist = playlistBuilder.build();

                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39964_track_types, R.array.Podcast39964_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the indicator starts now; before the menu exists, that
            // only sets refreshInProgress for onCreateOptionsMenu.
            if (Podcast39964_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        // Only the two dialog ids are built here; any other id goes to the superclass.
        switch (id) {
            case DIALOG_SONG_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // refreshTrackInfoDialog and onSaveInstanceState treat the dialog
                                // as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_WAITING_FOR_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Allow the user to cancel the lookup
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner with no task running only dismisses it; with one
                        // running, the task is cancelled with interruption and the dialog removed,
                        // so a later lookup builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the menu from XML, then trims it: share is pinned to the toolbar or removed, and
        // refresh is kept only for expandable playlists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // refreshMenuItem is set only when the item is kept, so startRefreshProgress and
        // stopRefreshProgress touch the action view only then.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh started before the menu existed only set refreshInProgress; now the item
            // exists, so the indicator starts and the flag clears.
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass helper finishes the menu and gives the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A delayed ad load goes into the same content ad layout as the one in onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, so it cannot post a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Clearing the service field makes any callback arriving afterwards see no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items left unhandled here fall through to the superclass below.
        boolean handled = false;

        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                boolean hasCurrentTrack = false;

                // The detail screen opens only when the service plays this list and a current row
                // exists; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    hasCurrentTrack = isCurrentPlaylist && currentTrack != -1;

                    if (hasCurrentTrack) {
                        intent = new Intent(this, Podcast39964_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast39964_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }

                if (!hasCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.preferences:
                handled = true;

                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                handled = true;

                // The scroll position is saved before expanding, so setupAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();

                trackAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    // The repeat items pass no message, so the choice shows in the menu but brings
                    // no toast.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.share:
                handled = true;

                String shareText = "";

                // With a track loaded, the share text is the service's now-playing text (skipped
                // when empty or the "no track" text) followed by the item uri. For example, "Ep 7"
                // and "ep7.mp3" give the listening_to line for "Ep 7", a space, then "ep7.mp3".
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    // The service's "no track" text is not worth sharing, so it is left out.
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem theItem = audioService.getCurrentItem();

                    if (theItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += theItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }

                // With nothing else to share, the text names the app through appTitleId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColorResolver.resolve(this, appTitleId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row and player state are saved on every pause, so they hold even if the
        // process is later killed.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs every time a managed dialog is shown: the info dialog is filled from the fields,
        // and the waiting dialog starts a lookup for pendingTrackInfoItem.
        switch (id) {
            case DIALOG_SONG_INFO:
                // trackInfoView is set by onCreateDialog, which always runs before the first
                // prepare of this dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        String displayText;

                        // A missing title shows the "no title" text instead of an empty line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            displayText = trackInfoTitle;
                        } else {
                            displayText = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(displayText);
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section (heading, divider and text) is shown only when its field is
                    // non-empty, and hidden with GONE so it takes no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast metadata
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the description is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier could be cut short by a content
                                // height not yet known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_WAITING_FOR_INFO:
                // A restored pendingTrackInfoItem also arrives here when the waiting dialog is
                // prepared again after recreation, so the lookup starts anew.
                if (pendingTrackInfoItem != null) {
                    final AudioItem theItem = pendingTrackInfoItem;

                    // Live streams ask their server unless the uri is the one held in lastBadStreamUri;
                    // then the dialog opens at once with empty server data. Other items read tags
                    // from the asset, or from the uri for remote files.
                    if (theItem.type.isLiveStream()) {
                        // A shoutcast stream - ask the server for its metadata
                        if (hasChangedHtml(theItem.uri)) {
                            pendingTrackInfoItem = theItem;

                            ShoutcastInfoListener theListener = new ShoutcastInfoListener() {
                                @Override
                                public void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(theItem, shoutcastInfo);
                                }
                            };

                            // The server answer goes to showTrackInfo, which clears the lookup
                            // state and swaps the dialogs on the main thread.
                            MetadataLoadTask loadTask = new MetadataLoadTask(theListener);
                            trackInfoTask = loadTask;
                            loadTask.execute(theItem.uri);
                        } else {
                            showTrackInfo(theItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = theItem;

                        // Copies tag values into the fields, turning each missing value into "" so
                        // its section is hidden; the item's own title and description are always
                        // used.
                        TrackInfoCallback theListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(final TrackInfo metadata) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING_FOR_INFO);

                                            trackInfoTitle = theItem.title;
                                            trackInfoArtist = metadata != null && metadata.artist != null ? metadata.artist : "";
                                            trackInfoAlbum = metadata != null && metadata.album != null ? metadata.album : "";
                                            trackInfoYear = metadata != null && metadata.albumYear != null ? metadata.albumYear : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = theItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SONG_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (theItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(theListener);
                            trackInfoTask = assetTask;

                            try {
                                String theFilename = theItem.uri;
                                // Asset paths get the playlist's audio folder in front when it is
                                // set; for example folder "audio" and uri "ep1.mp3" open
                                // "audio/ep1.mp3".
                                String theFolder = playlist.audioFolder;

                                if (theFolder != null && !"".equals(theFolder)) {
                                    theFilename = theFolder + "/" + theFilename;
                                }

                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed.
                                AssetFileDescriptor afd = getAssets().openFd(theFilename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog still shows, with
                                // the item's title and description and no tag data.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING_FOR_INFO);
                                            setTrackInfo(theItem, null);
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SONG_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets have their tags read by a task from the
                            // uri.
                            RemoteMetadataTask fileTask = new RemoteMetadataTask(theListener);
                            trackInfoTask = fileTask;

                            fileTask.execute(theItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // With nothing pending, such as after a cancel, the waiting dialog is removed
                    // at the next turn of the main-thread queue.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    });
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track shows only when the service plays this list and a current row exists;
        // supportInvalidateOptionsMenu calls from the service connection and from
        // PlaylistManagerReceiver re-run this check.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean hasCurrentTrack = false;

            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                hasCurrentTrack = isCurrentPlaylist && currentTrack != -1;
            }

            item.setVisible(hasCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denied request, or a cancelled one, which gives empty result arrays, sets nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // The row comes from pendingPermissionTrackIndex, stored before the request,
                // because the result carries only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every request code, including those passed to the
        // superclass.
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on restart: a last state of EXPANDED expands again,
        // SAVED reloads accepting a copy up to a day old, and any other state does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus pmStatus = Podcast39964_PlaylistManager.getStatus(this);

            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds the object kept across the configuration
        // change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read back in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Saved even when null, so a recreated activity does not keep an older value.
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the info dialog is up;
        // otherwise the key is absent and onCreate reads 0.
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

        // Saves whether the indicator should start once the menu exists, so a refresh running
        // during rotation still shows.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the default play mode from the podcast preferences on every start.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound, not started, here; playTrack starts it, and only a started
        // service keeps playing after onStop unbinds.
        if (!audioServiceBound && !audioServiceStartRequested) {
            audioServiceStartRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it outlives this screen; when it is
        // already bound, the same cache file calls as in cacheServiceConnection run again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent startIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);

            // BIND_IMPORTANT asks the system to give the service's process the same high priority
            // as this visible client.
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast39964_cache.dat");
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so every onStart adds exactly one. Local broadcasts stay within the
        // app's own process.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // The audio service's state, position, now-playing and error broadcasts arrive here;
        // AudioServiceReceiver ignores them unless the service plays this list.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app839623.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written before the activity stops, unless a save is under way.
        if (playlistExpandable && !Podcast39964_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync pass is cancelled before the services are released; its loop checks isCancelled
        // and stops early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, so a connection never outlives the
        // visible activity.
        if (audioServiceBound || audioServiceStartRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStartRequested = false;
        }

        // The adapter lets go of the cache service before the unbind, so rows do not read a
        // released service.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setAudioCache(null);
        }

        // The save request runs before audioCacheService is cleared below, so it still gets the
        // bound service when there is one.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; setStatusText and the POSITION_CHANGED handler look them up
        // again when needed.
        trackTitleView = null;
        seekBar = null;

        // The refresh indicator stops with the activity; after a restart, onRestart expands again
        // if the manager's state calls for it.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchTitleTextColor) {
        // -1 means no color was found, which keeps the previous toolbar color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app839623.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the playlist with the one in the
     * manager's static storage, with the stored repeat mode and the current play order.
     * PLAYLIST_NOT_LOADED falls back to an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist;

            if ("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no list or holds this same list, so the service then gets the new object.
                playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored repeat mode and the current play order replace the values the manager
                // loaded; an unknown stored name makes valueOf throw.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(KEY_SAVED_PREFERENCES_FILENAME, Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
                Playlist.PlayOrder newPlayOrder = getShuffleMode();
                Playlist newPlaylist = Podcast39964_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playOrder = newPlayOrder;
                    // syncWithAudioService runs before setupAdapter, so the new list carries the
                    // service's current row and state when the adapter draws it.
                    syncWithAudioService(playlist);
                    setupAdapter();
                    // Only a loaded playlist is saved here; an expanded one was already saved by
                    // the manager because expandPlaylist asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved copy couldn't be used - create a new one
                expandPlaylist();
            } else if ("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(KEY_SAVED_PREFERENCES_FILENAME, Context.MODE_PRIVATE).getString("REPEAT_MODE", "OFF"));
                Playlist.PlayOrder newPlayOrder = getShuffleMode();
                Playlist newPlaylist = Podcast39964_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playOrder = newPlayOrder;
                    syncWithAudioService(playlist);
                    setupAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The indicator stops even when the manager had no playlist to give.
                stopRefreshProgress();
            } else if ("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is no PlaylistStatus
                    // constant. Only ERROR_EXPANDING affects this screen, by stopping the refresh
                    // indicator and, while the screen has no list, saying so.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            // A feed that could not be fetched leaves the screen without episodes.
                            if (playlist == null) {
                                Toast.makeText(Podcast39964.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the cache service's broadcasts: status changes redraw rows, a deletion in
            // this list brings a toast, a cache file load starts a new sync pass and an error
            // shows its message.
            String action = intent.getAction();

            // Any change of a cache state redraws every row.
            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

                // The toast appears only when the deleted uri belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast39964.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILENAME");

                // Only the shared file or this screen's file set in cacheServiceConnection lead to
                // a resync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39964_cache.dat"))) {
                    // The list of cached items has changed, so sync the playlist with it
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR".equals(action)) {
                String theError = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");

                // Empty or missing error messages show nothing.
                if (theError != null && theError.length() > 0) {
                    Toast.makeText(Podcast39964.this, theError, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so this screen's rows and seek bar never
            // show another screen's track.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws every row so play markers follow the service.
            if ("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again after onStop released it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if (seekBar != null) {
                    // The seek bar and the time text take the position from the broadcast's
                    // SEEK_POSITION extra, with 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
                }
            } else if ("com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if (!"com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev603083.app839623.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states in line with the files on disk and the audio service
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
        public CacheSyncTask() {
            super();
        }

        /**
         * Runs off the main thread and walks every row. Retained items whose file is gone, or
         * whose cache cannot be used, lose retained; DOWNLOADED items that are not retained become
         * retained when their file exists and NONE when it does not. With a service, QUEUED items
         * start downloading when auto-download is allowed, and play states follow the service. For
         * example, a DOWNLOADED row whose file exists becomes retained and counts as a change; a
         * retained row whose file was deleted loses retained. Returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cacheListChanged = false;
            // The services are read once: onStop and onDestroy clear the fields on the main thread
            // while this loop may still be running.
            AudioCacheService audioCacheService = Podcast39964.this.audioCacheService;
            AudioService audioService = Podcast39964.this.audioService;

            if (playlist != null && audioCacheService != null) {
                // Both network checks are made once per pass, so every row is judged against the
                // same conditions.
                boolean cacheUsable = NetworkChecker.canUseCache();
                boolean autoDownload = NetworkChecker.canAutoDownload();

                if (audioService != null) {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is active, isActive is false, so the play-state block
                    // below never runs and every PLAYING or STREAMING row in this list is reset to
                    // STOPPED.
                    AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();

                    // The loop checks isCancelled on every row, so onStop's cancel ends a pass
                    // early on a long list.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem theItem = playlist.getItem(i);

                        if (theItem != null) {
                            String fromUri = theItem.uri;
                            boolean sameItem = theItem.isSameAs(currentItem);

                            // Rows the cache service does not track skip the cache rules but can
                            // still get a play state below.
                            if (audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                if (cacheItem.retained) {
                                    if (!(cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setRetained(fromUri, false);
                                        cacheListChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded file that is present, with the cache usable, is
                                    // kept as retained; otherwise the row drops back to NONE.
                                    if (cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheListChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items download only when allowed and only if downloadable
                                // and not a live stream; live streams never start a download.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                                        audioCacheService.download(theItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !sameItem)) {
                                    // A row marked playing or streaming that is not the service's
                                    // current item is reset to STOPPED.
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheListChanged = true;
                                }
                            }

                            // Update the play state of the current track
                            if (isActive && sameItem) {
                                // The current row takes STREAMING or PLAYING from the service
                                // while playing, and PAUSED while paused.
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    continue;
                                }

                                audioCacheService.setStatus(fromUri, newState);
                                cacheListChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the retained and downloaded rules apply;
                    // nothing downloads and no play state changes.
                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem theItem = playlist.getItem(i);

                        if (theItem != null) {
                            String fromUri = theItem.uri;

                            if (audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                // A retained row whose file is still there needs no change and
                                // moves straight on to the next row.
                                if (cacheItem.retained) {
                                    if (cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    audioCacheService.setRetained(fromUri, false);
                                } else {
                                    // Rows that are neither retained nor downloaded are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheUsable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheListChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                // The cache service isn't bound yet
            }

            // The flag is true when any state or retained flag was written during the pass.
            return cacheListChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A changed cache list redraws every row on the main thread, and nothing is redrawn
            // when the pass was cancelled or changed nothing.
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
