/*
 * Shows a podcast episode list and drives playback, downloads and per-episode actions through
 * three services. The audio service plays tracks, the cache service tracks downloads and saved
 * progress, and a playlist manager service loads, expands and saves the list; all three report
 * back through local broadcasts that the inner receivers turn into list redraws, seek-bar moves
 * and toasts. onCreate builds the list or asks the manager for it, onStart binds the services and
 * registers the receivers, and onStop saves, cancels the background refresh, unbinds and
 * unregisters. The playlist, the two service references and the pending ringtone request are
 * shared by the callbacks, the receivers and CacheRefreshTask.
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

/**
 * Implements the transport-button click listener and both adapter callbacks, so each list row
 * calls back into openEpisode on a tap and into buildContextMenu when it asks for its long-press
 * menu.
 */
public class Podcast39962 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.OnEpisodeClickListener, EpisodeListAdapter.OnEpisodeMenuListener {
  /**
   * Shared-preferences file that holds only the repeat mode. The list position, player state and
   * current index go to getPreferences, a separate file belonging to this activity, so the two
   * sets of keys never mix.
   */
  private static final String PREFS_NAME = "com.mivorio.dev603083.app839623.SoundBoardActivity";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_INDEX = "currentTrack";
  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String LIST_INDEX = "listIndex";

  /**
   * Dialog ids for showDialog: the indeterminate progress dialog (3) is shown first, and once
   * metadata arrives it is removed and replaced by the track info dialog (2).
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context-menu group ids. Every entry is added with one of these as its group and the track
   * index as its item id, and onContextItemSelected switches on the group and reads the index back
   * from the item id.
   */
  private static final int MENU_RINGTONE_GROUP = 1;
  private static final int MENU_NOTIFICATION_GROUP = 2;
  private static final int MENU_ALARM_GROUP = 3;
  private static final int MENU_SHARE_GROUP = 4;
  private static final int MENU_TRACK_INFO_GROUP = 6;
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD_ONLY = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_STREAM = 14;
  private static final int MENU_PLAY_ONLY = 15;
  private static final int MENU_PAUSE = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_RESTART = 18;
  private static final int MENU_DELETE = 19;

  /**
   * Request codes for the storage permission request. They also serve as the pending group, so
   * onRequestPermissionsResult can tell from the code alone which sound type to set.
   */
  private static final int PERMISSION_SET_RINGTONE = 1;
  private static final int PERMISSION_SET_NOTIFICATION = 2;
  private static final int PERMISSION_SET_ALARM = 3;

  /**
   * When false, buildContextMenu leaves out the download and download-and-play entries for tracks
   * that are not yet cached.
   */
  private static boolean downloadOptionsEnabled = true;

  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();
  /**
   * Set before the cache service is started and bound, so a second onStart cannot bind again while
   * the first bind is still connecting; onStop clears it along with the bound flag.
   */
  private boolean audioCacheStartRequested;
  private boolean audioCacheBound;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheRefreshTask cacheRefreshTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched. The context menu sets it before showing the progress dialog,
   * onPrepareDialog reads it to start the loader, and it is saved across recreation; it is cleared
   * when the info arrives, when opening the asset fails, or when the dialog is cancelled.
   */
  AudioItem pendingTrackInfoItem;

  /**
   * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * Compared against a stream's uri by isHtmlChanged and carried across recreation in the saved
   * state; volatile makes a write from one thread visible to reads on another.
   */
  volatile String lastBadStreamUri;

  private boolean playlistExpandable;
  /**
   * When set, the first bound service connection or refreshList starts track 0, and both clear it
   * afterwards; onCreate resets it to false.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private AudioService audioService;
  /**
   * Kept only while the refresh action is in the menu; startRefreshProgress and
   * stopRefreshProgress expand or collapse it to show the spinner.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can replay it
   * once the refresh item is found.
   */
  private boolean refreshInProgress;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for lists that can
   * be expanded from resources.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up. It is saved and restored, and on recreation it makes
   * onCreate load the list with a maximum age of 0.
   */
  boolean showingTrackInfo;
  /**
   * -1 means not yet resolved; onCreate resolves it once, and the share fallback passes it to
   * AppColorResolver for the text.
   */
  int appLabelResId = -1;

  private Playlist playlist;
  private AudioCacheApi audioCache;

  /**
   * -1 means no pending request. These carry the chosen sound type and track index through the
   * write-settings screen and the permission prompt, and every way out of that flow resets both to
   * -1.
   */
  private int pendingRequestGroup = -1;
  private int pendingRequestItem = -1;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Replaced from the preferences' default play mode on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int textColor = 0xdfffffff;
  private int secondaryTextColor = 0xdfffffff;
  private int toolbarSwatch;
  private String statusText;
  private boolean audioBound = false;
  private boolean audioBindRequested = false;
  private boolean ringtoneOptionEnabled = false;
  private boolean notificationOptionEnabled = false;
  private boolean alarmOptionEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Flipped by each run of blinkTask, so successive runs alternate between hiding and showing the
   * time view.
   */
  private boolean blinkVisible = false;
  /**
   * Created with no looper argument, so it belongs to the looper of the thread that constructs the
   * activity; showTrackInfo and the info error paths post their UI work to it.
   */
  private final Handler handler = new Handler();

  /**
   * Screen rotation read once in onCreate; -1 means the display could not be read.
   */
  private int displayRotation = -1;
  /**
   * -1 means no track. onCreate reads it from the launch intent's AutoPlayTrack extra, and it is
   * consumed by the first place that can act on it: the audio service connection or refreshList.
   */
  private int autoPlayTrack = -1;

  /**
   * Wraps createPlayIntent in a service PendingIntent. The system treats pending intents that
   * differ only in extras as one unless their request codes differ, so callers pass a fresh code
   * for each track.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int code) {
    Intent intent = createPlayIntent(context, playlist, trackIndex, title);

    return PendingIntent.getService(context, code, intent, 0);
  }

  /**
   * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist id
   * when there is a list, the manager prefix and an optional title. It also nests a PendingIntent
   * for the manager's load intent on the playlist file, under a new request code from
   * RequestCodes.nextCode.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent intent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, context, AudioService.class);

    intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);

    if (playlist != null) {
      intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_ID", playlist.id);
    }

    intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_MANAGER_PREFIX", Podcast39962_PlaylistManager.getPrefix());

    // Only a non-empty title is attached, so an empty or null title leaves the extra absent rather
    // than blank.
    if ((title != null) && (!title.isEmpty())) {
      intent.putExtra("com.mivorio.dev603083.app839623.extra.TITLE", title);
    }

    Intent loadIntent = Podcast39962_PlaylistManager.createLoadIntent(context, "Podcast39962_playlist.json");
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0);

    intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

    return intent;
  }

  /**
   * Builds share text as the title, a parenthesised detail part and the uri, passed through the
   * listening_to string resource. For example, title "Talk", artist "Ann" and no album or usable
   * date give "Talk (Ann) " followed by the uri. With no title it uses the uri alone, and with a
   * null item it passes an empty string.
   */
  private String buildTrackDescription(AudioItem selectedItem) {
    String trackDescription = "";

    if (selectedItem != null) {
      String title = selectedItem.title;

      if ((title != null) && (title.length() > 0)) {
        String artist = selectedItem.artist;
        String album = selectedItem.album;
        String year = selectedItem.pubDate;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        // A date only counts when DateParser can read it, so an unparseable pubDate is left out
        // instead of shown raw.
        boolean hasYear = (year != null) && (DateParser.parse(year) != null);
        String result = title;

        // Joins only the fields that are present with ", " in the order artist, album, date:
        // artist and album give "(Ann, Show)", and album and date give "(Show, <date>)".
        if (hasArtist || hasAlbum || hasYear) {
          Date releaseDate;
          result = title + " (";

          if (hasArtist) {
            result += artist;

            if (hasAlbum) {
              result += ", " + album;
            }

            if (hasYear) {
              releaseDate = DateParser.parse(year);
              result += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else {
            if (hasAlbum) {
              result += album;

              if (hasYear) {
                releaseDate = DateParser.parse(year);
                result += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            } else {
              if (hasYear) {
                releaseDate = DateParser.parse(year);
                result += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
            }
          }

          result += ")";
        }

        // result always starts with the non-empty title, so the separating space before the uri is
        // always added.
        if (result.length() > 0) {
          result += " ";
        }

        result += selectedItem.uri;

        trackDescription = result;
      } else {
        String uri = selectedItem.uri;

        if ((uri != null) && (uri.length() > 0)) {
          trackDescription = selectedItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackDescription);
  }

  /**
   * Maps a RingtoneManager type to its display string for error toasts. Any other type throws;
   * callers pass only the three types handled here.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int res;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        res = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        res = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        res = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
    }

    return getString(res);
  }

  /**
   * Records the request, then checks storage write permission. Without it, the user either sees an
   * explanation whose OK asks for permission, or is asked directly; in both cases the request code
   * is the group, and the answer arrives in onRequestPermissionsResult. With permission already
   * granted, the sound is set at once.
   */
  private void setRingtoneWithPermission(final int groupId, final int itemId) {
    pendingRequestGroup = groupId;
    pendingRequestItem = itemId;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the field rather than groupId, so the request code is whatever request is
                // pending when OK is pressed.
                ActivityCompat.requestPermissions(Podcast39962.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestGroup);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestGroup = -1;
            pendingRequestItem = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
      } else {
        // The group doubles as the request code, so the result callback knows which sound type to
        // set.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
      }
    } else {
      // Only the PERMISSION_SET_* groups do anything. Any other value is dropped and the pending
      // request is cleared.
      switch (groupId) {
        case PERMISSION_SET_RINGTONE:
          setRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_SET_NOTIFICATION:
          setRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_SET_ALARM:
          setRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
      }

      // Cleared after acting, so a later onActivityResult finds nothing pending and does not run
      // the request again.
      pendingRequestGroup = -1;
      pendingRequestItem = -1;
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that there is a list, that the index is
   * valid, that the item is not a live stream and, for ringtones only, that the device has a
   * phone. Each failure shows a long toast; on success SetRingtoneService is started with the
   * item, the list's audio folder and the type.
   */
  private void setRingtoneOrSound(int itemId, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(itemId)) {
          item = playlist.getItem(itemId);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            String errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
          } else {
            // A device with no phone radio cannot take a ringtone but can still take a
            // notification or alarm sound.
            if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              String errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
              intent.putExtra("com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the manager service to load the saved playlist file, passing the maximum age it will
   * accept. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
   * latter leads to expandPlaylist.
   */
  private void loadPlaylistIfStale(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.action.LOAD", null, this, Podcast39962_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39962_playlist.json");
    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Publishes an empty list with this screen's storage key, play order, repeat OFF and episode
   * class through the manager's static slot, then asks the manager to fill it from the four
   * resource arrays and save it. The spinner started here is stopped by the PLAYLIST_EXPANDED
   * broadcast or by an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39962_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.storageKey = "Podcast39962/podcast_playlist_839623_603083_39962";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.playOrder = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = Podcast39962_Episode.class.getName();

    Playlist newPlaylist = builder.build();

    Podcast39962_PlaylistManager.setCurrentPlaylist(newPlaylist);

    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39962_track_files);
    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39962_track_titles);
    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39962_track_descriptions);
    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39962_track_types);
    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39962_playlist.json");
    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Publishes the activity's list through the manager's static slot, then sends SAVE for the
   * playlist file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.action.SAVE", null, this, Podcast39962_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", "Podcast39962_playlist.json");
    Podcast39962_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * With the menu item present, it expands the item's action view as a spinner and clears the
   * flag. Without it, it only sets refreshInProgress, and onCreateOptionsMenu calls back here once
   * the item exists.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      refreshInProgress = true;

      return;
    }

    refreshInProgress = false;
  }

  /**
   * Collapses the spinner if the item exists and always clears the flag, so a later menu rebuild
   * does not restart it.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshInProgress = false;
  }

  /**
   * On connect it takes the service from the binder's reference. A service with no list or an
   * empty list is given this activity's list; a service holding the same list makes this activity
   * switch to the service's list and point the adapter at it; a service on a different non-empty
   * list is left alone. It then runs a cache refresh and consumes any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;

      audioService = (AudioService) binder.serviceReference.get();
      audioBound = true;

      if ((playlist != null) && (audioService != null)) {
        Playlist loadedPlaylist = audioService.getPlaylist();

        if ((loadedPlaylist == null) || (loadedPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setUpdatesEnabled(true);
        } else {
          boolean sameList = playlist.isSameAs(loadedPlaylist);

          if (sameList) {
            // Uses the list the service returned in place of the one loaded locally, so the rows
            // show the service's index and state.
            playlist = loadedPlaylist;
            audioService.playerType = 2;
            audioService.setUpdatesEnabled(true);

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(loadedPlaylist);
            }
          }
        }

        // Runs a cache refresh now that audioService is set, so the current track's playing,
        // streaming or paused state can be written to the cache.
        cacheRefreshTask = new CacheRefreshTask();

        if (cacheRefreshTask != null) {
          cacheRefreshTask.execute();
        }

        // An explicit track from the launch intent wins over pendingAutoPlay; both are cleared so
        // refreshList will not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // The menu is rebuilt because whether goto_current_track is visible depends on the bound
      // service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioBound = false;
    }
  };

  /**
   * On connect it selects the shared cache file and merges this screen's own cache file into it,
   * the same two calls onStart repeats when already bound. It then re-enables service updates if
   * the service plays this list, gives the adapter the cache and runs a refresh.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;

      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      audioCacheBound = true;

      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Podcast39962_cache.dat");

      if (audioService != null) {
        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
          audioService.setUpdatesEnabled(true);
        }
      }

      EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setAudioCache(audioCacheService);
      }

      cacheRefreshTask = new CacheRefreshTask();

      if (cacheRefreshTask != null) {
        cacheRefreshTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The adapter's cache reference is also dropped, so rows stop reading from a service that is
      // no longer connected.
      audioCacheBound = false;
      audioCache = null;

      EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setAudioCache(null);
      }
    }
  };


  /**
   * Each run shows or hides the current-time view and then flips blinkVisible, so successive runs
   * make the time blink; it does nothing before the view has been found.
   */
  private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(TextView.VISIBLE);
        } else {
          currentTimeView.setVisibility(TextView.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * getCurrentPosition() of -1 means no position, shown as "0:00". It reposts itself every 1000 ms
   * only while playing, so it stops by itself when playback ends.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if ((audioService != null) && (seekBar != null)) {
        int position = audioService.getCurrentPosition();

        if (position != -1) {
          seekBar.setProgress(position);

          // The time view is looked up on first use and kept in the field.
          if (currentTimeView == null) {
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

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * One listener serves both buttons and tells them apart by the which argument; dismissing the
   * dialog with back or a touch outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

    dialogBuilder = dialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

    Dialog dialog = dialogBuilder.create();

    dialog.show();
  }

  /**
   * True only for a non-null uri different from the last uri recorded in lastBadStreamUri. A null uri
   * never triggers a metadata fetch.
   */
  private boolean isHtmlChanged(String uri) {
    return ((uri != null) && !uri.equals(lastBadStreamUri));
  }

  /**
   * Background pass that brings cache entries in line with the files on disk and with the player.
   * It un-retains entries whose files are gone, turns DOWNLOADED entries into retained entries or
   * resets them to NONE, starts queued downloads when auto-download is allowed, stops entries that
   * are no longer playing, and writes the current track's state. It returns whether anything
   * changed, so onPostExecute redraws only then.
   */
  final class CacheRefreshTask extends AsyncTask<Void, Object, Boolean> {
    public CacheRefreshTask() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean changed = false;
      // The services are read once: onStop and onDestroy clear the fields on the main thread while
      // this loop may still be running.
      AudioCacheService audioCacheService = Podcast39962.this.audioCacheService;
      AudioService audioService = Podcast39962.this.audioService;

      if ((playlist != null) && (audioCacheService != null)) {
        // Read once per run: cacheUsable decides whether any cached file can be kept, and
        // canAutoDownload gates starting queued downloads.
        boolean cacheUsable = NetworkChecker.canUseCache();
        boolean onWifi = NetworkChecker.canAutoDownload();

        if (audioService != null) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays a different list, the current item is AudioItem.empty(), and
          // with samePlaylist false every PLAYING or STREAMING entry in this list is set to
          // STOPPED.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

          int numItems = playlist.size();

          for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);

            if (item == null) {
              continue;
            }

            String key = item.uri;
            boolean sameItem = item.isSameAs(currentItem);

            if (audioCacheService.isTracked(key)) {
              CacheItem cacheItem = audioCacheService.getItem(key);

              // A retained entry stays retained only while the cache storage is usable and its file
              // name is non-empty and names an existing file. Otherwise it is un-retained.
              if (cacheItem.retained) {
                if (!cacheUsable || (audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(audioCacheService.getCachePath(), cacheItem.fileName).exists()) {
                  audioCacheService.setRetained(key, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (!cacheUsable || (audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(audioCacheService.getCachePath(), cacheItem.fileName).exists()) {
                  audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                } else {
                  audioCacheService.setRetained(key, true);
                }

                changed = true;
              }

              // Queued entries start downloading only for downloadable items that are not live
              // streams; PLAYING and STREAMING entries other than the current track of the playing
              // list become STOPPED.
              CacheItem.CacheState itemState = cacheItem.state;

              if (onWifi && (itemState == CacheItem.CacheState.QUEUED)) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  audioCacheService.download(item.uri, false);
                }
              } else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                if (!samePlaylist || !sameItem) {
                  audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // Runs whether or not the cache tracks the key, and marks the current track STREAMING
            // or PLAYING while the service plays, PAUSED while it is paused; a stopped player
            // leaves the entry unchanged.
            if (samePlaylist && sameItem) {
              CacheItem.CacheState state;

              if (audioService.isPlaying()) {
                state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              } else if (audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }

              audioCacheService.setStatus(key, state);
              changed = true;
            }
          }
        } else {
          // With no bound audio service only the file checks run: no player states are written and
          // no queued downloads are started.
          int numItems = playlist.size();

          for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);

            if (item == null) {
              continue;
            }

            String key = item.uri;

            if (audioCacheService.isTracked(key)) {
              CacheItem cacheItem = audioCacheService.getItem(key);

              if (cacheItem.retained) {
                if (cacheUsable && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(audioCacheService.getCachePath(), cacheItem.fileName).exists()) {
                  continue;
                }

                audioCacheService.setRetained(key, false);
                changed = true;
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (!cacheUsable || (audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(audioCacheService.getCachePath(), cacheItem.fileName).exists()) {
                  audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                } else {
                  audioCacheService.setRetained(key, true);
                }

                changed = true;
              }
            }
          }
        }
      } else if (playlist != null) {
      }

      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Redraws every row only when the run changed at least one entry and the list view still
     * exists.
     */
    @Override
    protected void onPostExecute(Boolean result) {
      if (!isCancelled() && result && (recyclerView != null)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Keeps the text so onSaveInstanceState can store it, and shows it in the title view. The view
   * is looked up again whenever the cached reference is null, as it is after playTrackAt or
   * onStop.
   */
  private void setStatusText(String statusText) {
    this.statusText = statusText;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * Stores the pending request and asks for confirmation. OK opens the system write-settings
   * screen for this package with request code 50, and onActivityResult then resumes through
   * setRingtoneWithPermission; cancel or the negative button clears the pending request.
   */
  private void requestWriteSettingsPermission(final int groupId, final int itemId) {
    pendingRequestGroup = groupId;
    pendingRequestItem = itemId;

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

            intent.setData(Uri.parse("package:com.mivorio.dev603083.app839623"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestGroup = -1;
            pendingRequestItem = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
  }

  /**
   * Applies the mode to the service and the list, then stores it with commit, which writes
   * synchronously. It is stored by enum name and read back with valueOf in
   * PlaylistManagerReceiver, so renaming a RepeatMode constant makes the saved value unreadable.
   * One Toast instance is reused, so quick taps replace the shown text instead of queueing toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(REPEAT_MODE, newMode.name());
        editor.commit();
      }
    }

    if ((toastMsg != null) && (toastMsg.length() > 0)) {
      if (toast != null) {
      } else {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(toastMsg);
        toast.show();
      }
    }
  }

  /**
   * Moves the list's index, then takes the item from the adapter; without an item nothing plays.
   * With a bound service it hands the list over, sends the play action with the index and any
   * saved progress, and drops the cached title view. If the service is not bound, the index still
   * moves but no play intent is sent.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = null;

    if (adapter != null) {
      selectedItem = (AudioItem) adapter.getItem(index);
    }

    if (selectedItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUpdatesEnabled(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", index);

        if (audioCacheService != null) {
          // Only a saved progress of 0 or more is sent as SEEK_TO; for example 0 is sent and -1 is
          // not.
          int seekPosition = audioCacheService.getProgress(selectedItem.uri);

          if (seekPosition >= 0) {
            intent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekPosition);
          }
        }

        startService(intent);
        trackTitleView = null;

        // Binding with the play intent here reconnects if onStop unbound earlier; the flag stops
        // onStart from binding again.
        if (!audioBound) {
          audioBindRequested = true;
          bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * A missing TelephonyManager is treated as having a phone, so only a device that reports
   * PHONE_TYPE_NONE is refused a ringtone.
   */
  private boolean hasCellularPhone() {
    TelephonyManager telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    return ((telephoneManager == null) || (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Before API 23 no special permission is needed, so the result is true; from API 23 on,
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  // Class that receives messages from the AudioService and updates the UI accordingly
  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {

    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR puts the
     * message in the title view.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
          // A missing extra reads as 0, which shows the bar at the start and the time as 0:00 via
          // TimeFormatter.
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
        String statusMessage = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");

        if (statusMessage != null) {
          setStatusText(statusMessage);
        }
      }
    }
  }

  // Class that receives messages from the AudioCacheService and updates the UI accordingly
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {

    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the uri belongs to this
     * list. LOADED reruns the cache refresh and redraws, but only for this screen's two cache
     * files. ERROR shows the service's message as a toast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED".equals(action)
              || "com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0)) {
          int trackIndex = -1;

          if (playlist != null) {
            trackIndex = playlist.indexOf(fromUri);
          }
        }
      } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");

        if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
          int trackIndex = playlist.indexOf(fromUri);

          if (trackIndex != -1) {
            Toast.makeText(Podcast39962.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILENAME");

        if (fileName != null) {
          // These are the same file names the cache connection selects and merges, so a LOADED
          // broadcast for any other cache file is ignored.
          boolean isExpectedFile = fileName.equals("audio_cache.dat") || fileName.equals("Podcast39962_cache.dat");

          if (isExpectedFile) {
            cacheRefreshTask = new CacheRefreshTask();

            if (cacheRefreshTask != null) {
              cacheRefreshTask.execute();
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");

        if ((msg != null) && (msg.length() > 0)) {
          Toast.makeText(Podcast39962.this, msg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev603083.app839623.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Class that receives messages from the PlaylistManager and updates the UI accordingly
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // samePlaylist is computed against the list being replaced, and is also true when the
      // service holds no list. Every loaded list gets the stored repeat mode and the current play
      // order. It is synced with the service before refreshList so the adapter shows the
      // carried-over position, then saved back.
      if ("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(REPEAT_MODE, "OFF"));
        Playlist.PlayOrder playOrder = getPlayOrder();

        Playlist newList = Podcast39962_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);

          refreshList();
          savePlaylist();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(REPEAT_MODE, "OFF"));
        Playlist.PlayOrder playOrder = getPlayOrder();

        Playlist newList = Podcast39962_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);

          refreshList();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshProgress();
      } else if ("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status is parsed with valueOf, so a name PlaylistStatus does not define throws. Only
        // ERROR_EXPANDING is acted on: the spinner stops, and a toast appears only when there is
        // no list to show at all.
        String statusText = intent.getStringExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.STATUS");

        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();

              if (playlist == null) {
                Toast.makeText(Podcast39962.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              break;

            default:
              break;
          }
        }
      }
    }
  }

  // Carries the current track position over to a reloaded playlist and hands it to the audio service
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service has no list, the new list is handed over directly. If the service list equals
    // the current one, only the player state is copied. If the service plays an unrelated list, it
    // returns without handing anything over. Otherwise the index is taken from the service list
    // when it still points at the service's current item; if it does not, the current item is
    // searched in the new list, first by item and then by uri.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.ensureInitialized();

        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          // For example, if the service list's index 3 no longer holds the playing item and that
          // item sits at 5 in the new list, 5 is used; an index that isValidIndex rejects leaves
          // the new list's own index unchanged.
          if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        newPlaylist.playerState = audioService.getPlayerState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Reads both fields once into locals, so the null checks and the comparison see the same pair of
   * values.
   */
  private boolean isPlayingCurrentPlaylist() {
    AudioService service = audioService;
    Playlist list = playlist;

    return (service != null) && (list != null) && list.isSameAs(service.getPlaylist());
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Returns the play order given to newly built and loaded lists and compared by the shuffle
   * button.
   */
  private Playlist.PlayOrder getPlayOrder() {
    Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;

    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.playOrder;
      } else if (audioService != null) {
        playOrder = audioService.getPlayOrder();
      } else {
        playOrder = Playlist.PlayOrder.SEQUENTIAL;
      }
    }

    return playOrder;
  }

  /**
   * Creates the adapter on the first call with the list, the cache and the row layout, and updates
   * it afterwards; the cache is only replaced when one is bound. It then restores the scroll
   * position and handles any pending auto-play. It returns early when the list view has not been
   * set up.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39962));
    } else {
      EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);

        if (audioCacheService != null) {
          adapter.setAudioCache(audioCacheService);
        }
      }
    }

    restoreScrollPosition();

    // Auto-play only starts when the service is stopped, or is paused on another playlist, so it
    // never interrupts a running track. autoPlayTrack is consumed whether or not it played.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
      } else {
        return;
      }

      pendingAutoPlay = false;
    }
  }

  /**
   * Reads the saved first visible row from this activity's preferences; with nothing saved, the
   * default 0 scrolls to the top.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {
      int index = prefs.getInt(LIST_INDEX, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
   * player state and current index when a list exists. It runs on every pause and before a manual
   * refresh, so restoreScrollPosition finds a recent value.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt(LIST_INDEX, index);

          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playerState.name());
            editor.putInt(CURRENT_INDEX, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Lower-cases the type name and appends a suffix, giving "podcast_event".
   */
  private static String getAnalyticsEvent() {
    return "Podcast".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast39962_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Only the write-settings result is handled here. If writing is now allowed and a request is
   * pending, setRingtoneWithPermission resumes it, which still checks storage permission;
   * otherwise the pending request is cleared. Every result is also passed to the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRequestGroup != -1) && (pendingRequestItem != -1)) {
          setRingtoneWithPermission(pendingRequestGroup, pendingRequestItem);
        }
      } else {
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play sends the current index to the service, pause and stop forward their actions, and
   * previous and next go to the service only while it plays this list. Otherwise they just move
   * the list's own index and redraw the rows, without touching playback.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();

      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          // With no list, track 0 is requested.
          intent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.moveToPrevious();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
          Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;

          String toastText = getString(R.string.audio_shuffle_is_on);
        } else {
          Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;

          String toastText = getString(R.string.audio_shuffle_is_off);
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Each tap moves on from the list's current mode: off, one track, all tracks, off.
        Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

        switch (mode) {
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
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The item id carries the track index and the group selects the action. An id of -1 and any
   * unknown group go to the base class; every handled group returns true, even when no action was
   * possible.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id != -1) {
      switch (item.getGroupId()) {
        // Deletes through the bound cache service when there is one, and otherwise starts the
        // service with a DELETE intent for the uri.
        case MENU_DELETE:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);

            if (selectedItem != null) {
              if (audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", selectedItem.uri);
                startService(intent);
              } else {
                audioCacheService.deleteCachedFile(selectedItem.uri);
              }
            }
          }
          break;

        // For the current track of the playing list it seeks to 0 and resets the saved progress;
        // for any other track it only resets the saved progress, which needs a bound cache. Rows
        // are redrawn only when something changed.
        case MENU_RESTART:
          boolean changed = false;

          if (audioService != null) {
            if (playlist != null) {
              boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
              boolean playThis = playingSamePlaylist && playlist.isCurrentIndex(id);

              if (playThis) {
                audioService.playerType = 2;
                audioService.setUpdatesEnabled(true);
                audioService.seekTo(0);

                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(id), 0);
                }

                changed = true;
              } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(id), 0);
                changed = true;
              }

              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;

        // Stop and pause act only when the chosen row is the current track of the list the service
        // plays; for any other row they do nothing.
        case MENU_STOP:
          if (audioService != null) {
            if (playlist != null) {
              boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
              boolean playThis = playingSamePlaylist && playlist.isCurrentIndex(id);

              if (playThis) {
                audioService.playerType = 2;
                audioService.setUpdatesEnabled(true);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
              }
            }
          }
          break;

        case MENU_PAUSE:
          if (audioService != null) {
            if (playlist != null) {
              boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
              boolean playThis = playingSamePlaylist && playlist.isCurrentIndex(id);

              if (playThis) {
                audioService.playerType = 2;
                audioService.setUpdatesEnabled(true);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
              }
            }
          }
          break;

        // Both entries go through playTrackAt.
        case MENU_PLAY_ONLY:
        case MENU_STREAM:
          playTrackAt(id);

          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;

        case MENU_CANCEL_DOWNLOAD:
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem selectedItem = playlist.getItem(id);

            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;

        // Only downloadable items that are not live streams are queued, with AUTOPLAY false,
        // either directly or through a DOWNLOAD intent when the cache service is not bound.
        case MENU_DOWNLOAD_ONLY:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);

            if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              if (audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                audioCacheService.download(selectedItem.uri, false);
              }
            }
          }
          break;

        // Builds a play PendingIntent under a fresh request code so each download keeps its own,
        // and passes it with the download so the track can start once the file is ready. A null
        // PendingIntent shows an error toast instead.
        case MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);

            if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              int requestCode = RequestCodes.nextCode();
              String uri = selectedItem.uri;
              String title = selectedItem.title;
              PendingIntent autoplayIntent = Podcast39962.createPlayPendingIntent(this, playlist, id, title, requestCode);

              if (autoplayIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.downloadWithIntent(uri, false, true, autoplayIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                  intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", uri);
                  intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(intent);
                }

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Stores the item and shows the progress dialog; onPrepareDialog then starts the loader
        // for it.
        case MENU_TRACK_INFO_GROUP:
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(id);

            if (selectedItem != null) {
              pendingTrackInfoItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // The three sound groups share one chain: write-settings permission first, then the
        // storage permission, then SetRingtoneService. Each option flag must be on, or the entry
        // does nothing.
        case MENU_RINGTONE_GROUP:
          if (ringtoneOptionEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_SET_RINGTONE, id);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, id);
            }
          }
          break;

        case MENU_NOTIFICATION_GROUP:
          if (notificationOptionEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION, id);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, id);
            }
          }
          break;

        case MENU_ALARM_GROUP:
          if (alarmOptionEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_SET_ALARM, id);
            } else {
              requestWriteSettingsPermission(PERMISSION_SET_ALARM, id);
            }
          }
          break;

        // Shares the track description as plain text through ACTION_SEND, falling back to the app
        // label text if the description is empty.
        case MENU_SHARE_GROUP:
          if (shareEnabled) {
            Intent shareIntent = null;

            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(id);

              if (trackItem != null) {
                String shareText = buildTrackDescription(trackItem);

                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppColorResolver.resolve(this, appLabelResId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);

                String mimeType = "text/plain";

                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the list view, restores the dialog and refresh state, and reads the auto-play track
   * from the launch intent. If the manager is already loading or expanding, no new request is sent
   * and its broadcast will deliver the list. Otherwise an expandable list is requested from the
   * manager, while a fixed list is built from the resource arrays and shown at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast39962_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelResId == -1) {
      appLabelResId = AppColorResolver.resolve(this);
    }

    boolean gettingTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys must match those written in onSaveInstanceState exactly.
      lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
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

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    boolean loadingOrExpanding = Podcast39962_PlaylistManager.isLoadingOrExpanding(this);

    if (!loadingOrExpanding) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39962_track_types, R.array.Podcast39962_track_files);

      if (playlistExpandable) {
        long maxAgeMillis;

        needRefreshAction = true;

        // A maximum age of 0 while track info is shown or being fetched; otherwise one day, which
        // DateUtils.DAY_IN_MILLIS gives as 86,400,000 ms.
        if (showingTrackInfo || gettingTrackInfo) {
          maxAgeMillis = 0;
        } else {
          maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        }

        loadPlaylistIfStale(maxAgeMillis);
      } else {
        // A fixed list is built in place: addTracks returns the builder that the remaining
        // settings and build use.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.storageKey = "Podcast39962/podcast_playlist_839623_603083_39962";

        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast39962_track_files, R.array.Podcast39962_track_titles, R.array.Podcast39962_track_descriptions, R.array.Podcast39962_track_types);

        resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
        resourceBuilder.playOrder = getPlayOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.itemClassName = Podcast39962_Episode.class.getName();
        playlist = resourceBuilder.build();

        refreshList();
      }
    } else {
      // On a fresh start while the manager is busy, expandability is worked out here; on
      // recreation the restored values are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39962_track_types, R.array.Podcast39962_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Shows the spinner again for a running expansion; if the menu does not exist yet, this only
      // records the request.
      if (Podcast39962_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdLoader.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * The info dialog inflates its view into trackInfoView, which onPrepareDialog fills and
   * onSaveInstanceState reads for its scroll position; OK or cancel clears showingTrackInfo. The
   * progress dialog is indeterminate, and cancelling it stops a running loader.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });

        dialog = builder.create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              pendingTrackInfoItem = null;
              // Removing the dialog discards the cached instance, so the next showDialog builds it
              // again through onCreateDialog. This only happens when a loader was running.
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * When sharing is enabled, the share item is always shown, with its icon; otherwise it is
   * removed. The refresh item is kept and a pending spinner request replayed, or it is removed and
   * the field nulled so the spinner methods only set flags.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuEnabled) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshInProgress) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdLoader.loadContentAd(this, adLayout);
  }

  /**
   * Cancels any metadata loader and drops the pending item and the service reference before the
   * base teardown.
   */
  @Override
  public void onDestroy() {
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * The repeat items count as handled only when a list exists, and otherwise fall through to the
   * base class. Stop, goto, preferences, share and refresh are always handled here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.shuffle_mode_on: {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        break;
      }

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

          startService(intent);
        }

        handled = true;
        break;

      // Opens the episode screen for the current index only while the service plays this list;
      // otherwise it shows a no-current-track toast.
      case R.id.goto_current_track:
        boolean hasCurrentTrack = false;
        int currentTrack = -1;

        if ((playlist != null) && (audioService != null)) {
          boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());

          currentTrack = playlist.getCurrentIndex();
          hasCurrentTrack = playingCurrentList && (currentTrack != -1);
        }

        if (hasCurrentTrack) {
          Intent intent = new Intent(this, Podcast39962_Episode.class);

          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrack);
          Podcast39962_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          handled = true;
        } else {
          String errorMsg = getString(R.string.no_current_track);

          Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
          handled = true;
        }
        break;

      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);

        startActivity(intent);
        handled = true;
        break;

      case R.id.share:
        String shareText = "";

        // Prefers the service's now-playing text, skipping the no_track placeholder, followed by
        // the current item's uri; for example "Ep 2" and uri u give the listening_to text for "Ep
        // 2", a space, then u. Without a service track, the list's current item is described
        // instead.
        if ((audioService != null) && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();

          if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            if (shareText.length() > 0) {
              shareText += " ";
            }

            shareText += currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem currentItem = playlist.getCurrentItem();

          shareText = buildTrackDescription(currentItem);
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppColorResolver.resolve(this, appLabelResId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before the list is rebuilt, so refreshList can restore it
        // afterwards.
        saveListState();
        expandPlaylist();

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // List position and player state are saved on every pause.
    saveListState();
    retainingInstance = false;
  }

  /**
   * For the info dialog it fills five sections from the trackInfo fields, showing each heading,
   * divider and text only when its string is non-empty, with a fallback title. For the progress
   * dialog it starts the loader that fits the pending item, or posts TrackInfoMissingRunnable when
   * no item is pending.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          String infoTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);

          textView.setText(infoTitle);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);

        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
              // Posting defers the scroll until after layout, when the description's height is
              // known, so the saved offset can be reached.
              scrollview.post(new Runnable() {
                @Override
                public void run() {
                  scrollview.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      if (pendingTrackInfoItem != null) {
        AudioItem trackItem = pendingTrackInfoItem;

        // A stream is fetched again unless its uri equals lastBadStreamUri, in which case the dialog
        // opens with empty stream info.
        if (trackItem.type.isLiveStream()) {
          String metadataUri = trackItem.uri;

          if (isHtmlChanged(metadataUri)) {
            pendingTrackInfoItem = trackItem;

            StreamTrackInfoListener loadListener = new StreamTrackInfoListener(this, trackItem);
            MetadataLoadTask trackInfoLoadTask = new MetadataLoadTask(loadListener);

            trackInfoLoader = trackInfoLoadTask;
            trackInfoLoadTask.execute(metadataUri);
          } else {
            showTrackInfo(trackItem, ShoutcastInfo.empty());
          }
        } else {
          // Non-stream items use a file listener: assets are read through a file descriptor, and
          // anything else is loaded from its uri by RemoteMetadataTask.
          pendingTrackInfoItem = trackItem;

          FileTrackInfoListener loadListener = new FileTrackInfoListener(this, trackItem);

          if (trackItem.isAsset()) {
            AssetMetadataTask trackInfoLoadTask = new AssetMetadataTask(loadListener);

            trackInfoLoader = trackInfoLoadTask;

            try {
              String assetFilePath;
              String fileName = trackItem.uri;
              String audioFolder = playlist.audioFolder;

              // The asset path joins the list's audio folder and the uri, for example "audio" and
              // "ep1.mp3" give "audio/ep1.mp3"; an empty or null folder gives "ep1.mp3".
              if ((audioFolder != null) && !"".equals(audioFolder)) {
                assetFilePath = audioFolder + "/" + fileName;
              } else {
                assetFilePath = fileName;
              }

              AssetFileDescriptor assetFd = getAssets().openFd(assetFilePath);

              trackInfoLoadTask.execute(assetFd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoLoader = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this, trackItem));
              }
            }
          } else {
            RemoteMetadataTask trackInfoLoadTask = new RemoteMetadataTask(loadListener);

            trackInfoLoader = trackInfoLoadTask;
            trackInfoLoadTask.execute(trackItem.uri);
          }
        }
      } else {
        if (handler != null) {
          handler.post(new TrackInfoMissingRunnable(this));
        }
      }
    }
  }

  /**
   * Clears the loader state at once, then posts the UI work to the handler: remove the progress
   * dialog, fill the fields, reset the description scroll to the top and show the info dialog.
   */
  void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoLoader = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          populateTrackInfo(trackItem, shoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isHtmlChanged(trackItem.uri);
        }
      });
    }
  }

  /**
   * Real stream info, compared by reference with ShoutcastInfo.empty(), adds the song title after
   * a blank line, so "Radio" and "Tune" give "Radio", an empty line, then "Tune". It also builds
   * five lines: status, current and unique listeners, peak, maximum and bitrate. Artist, album and
   * year are always emptied, so those sections stay hidden.
   */
  private void populateTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
    String shoutcastText;

    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
      String lineSeparator = System.getProperty("line.separator");

      trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ? trackItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : trackItem.title;
      shoutcastText = new StringBuilder()
              .append(getString((shoutcastInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
              .append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
              .append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)))
              .append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)))
              .append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
              .toString();
    } else {
      trackInfoTitle = trackItem.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackItem.description;
  }

  /**
   * Shows goto_current_track only while the service plays this list and the list has a current
   * index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean playingCurrentList = false;
    boolean hasCurrentTrack = false;
    int currentTrack = -1;

    if ((playlist != null) && (audioService != null)) {
      playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
      currentTrack = playlist.getCurrentIndex();
      hasCurrentTrack = playingCurrentList && (currentTrack != -1);
    }

    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

    if (gotoItem != null) {
      gotoItem.setVisible(hasCurrentTrack);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is one of the PERMISSION_SET groups. A grant sets that sound for the pending
   * track, while a denial or an empty result array, which an interrupted prompt returns, does
   * nothing. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_SET_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneOrSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_SET_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneOrSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_SET_ALARM:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneOrSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestGroup = -1;
    pendingRequestItem = -1;
  }

  /**
   * For expandable lists it checks the manager's stored status when the activity comes back:
   * EXPANDED rebuilds from resources, SAVED reloads with a one-day limit, and any other status
   * leaves the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.onActivityRestart();

      PlaylistStatus status = Podcast39962_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys mirror those read in onCreate. The description scroll is read from the live view only
   * while the info dialog shows; otherwise the key is absent, and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);

    if (pendingTrackInfoItem != null) {
      savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    savedState.putString("LastBad7Html", lastBadStreamUri);

    savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);

      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedState.putString("TrackInfoTitle", trackInfoTitle);
    savedState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedState.putString("TrackInfoArtist", trackInfoArtist);
    savedState.putString("TrackInfoYear", trackInfoYear);
    savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedState.putString("TrackInfoDescription", trackInfoDescription);
    savedState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    savedState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type from preferences, binds the audio service without starting it, and
   * starts and binds the cache service, or reselects the cache files if it is already bound. Each
   * of the four local receivers is registered only if its field is null; onStop unregisters and
   * nulls them, so each start registers them exactly once.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // The requested flag blocks a second bind while the first is still connecting; onStop clears
    // it after unbinding.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;

      Intent intent = new Intent("com.mivorio.dev603083.app839623.audio.action.START", null, Podcast39962.this, AudioService.class);

      intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    if (!audioCacheBound && !audioCacheStartRequested) {
      audioCacheStartRequested = true;

      Intent startIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

      startService(startIntent);
      bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (audioCacheBound && (audioCacheService != null)) {
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Podcast39962_cache.dat");
    }

    if (audioCacheReceiver == null) {
      IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED");

      audioCacheServiceFilter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE");
      audioCacheServiceFilter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE");
      audioCacheServiceFilter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED");
      audioCacheServiceFilter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED");
      audioCacheServiceFilter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED");
      audioCacheServiceFilter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR");
      audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();

      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheServiceFilter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED");

      audioServiceFilter.addAction("com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev603083.app839623.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_SET");

      ringtoneFilter.addAction("com.mivorio.dev603083.app839623.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.PLAYLIST_LOADED");

      playlistManagerFilter.addAction("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, and cancels the
   * refresh task before the service references go away. It then unbinds the audio service and
   * detaches the cache from the adapter, asks for a cache save, unbinds the cache service,
   * unregisters all receivers and drops the cached views.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Podcast39962_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    if (audioBound || audioBindRequested) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

    if (adapter != null) {
      adapter.setAudioCache(null);
    }

    // The save is requested before the field is nulled below, so it still receives the bound
    // instance.
    AudioCacheService.requestSave(this, audioCacheService);

    if (audioCacheBound || audioCacheStartRequested) {
      unbindService(cacheServiceConnection);
      audioCacheBound = false;
      audioCacheStartRequested = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * -1 means no colour was found, and the previous swatch is kept.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
    if (swatchColor != -1) {
      toolbarSwatch = swatchColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  /**
   * Negative indexes are ignored. The list is published through the manager's static slot for the
   * episode screen, and the launch, with CLEAR_TOP and the track index, waits until AdLoader's
   * interstitial step has run.
   */
  @Override
  public final void openEpisode(int index) {
    if (index >= 0) {
      Intent intent = new Intent(this, Podcast39962_Episode.class);

      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", index);
      Podcast39962_PlaylistManager.setCurrentPlaylist(playlist);

      IntentLauncher launcher = new IntentLauncher(this, intent);

      AdLoader.runAfterInterstitial(this, launcher);
    }
  }

  /**
   * Sets the header, then, only with a bound cache service, adds playback entries for tracks that
   * can play now or download and stream entries for remote tracks not yet cached; share comes
   * last. Without a cache service only share can appear.
   */
  @Override
  public final void buildContextMenu(ContextMenu menu, int index) {
    if ((playlist != null) && playlist.isValidIndex(index)) {
      AudioItem trackItem = playlist.getItem(index);

      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (audioCacheService != null) {
        AudioService service = audioService;
        // playThis implies service is non-null, so the service.isPlaying() calls guarded by
        // playThis below cannot see a null service.
        boolean playingSamePlaylist = (service != null) && playlist.isSameAs(service.getPlaylist());
        boolean playThis = playingSamePlaylist && playlist.isCurrentIndex(index);

        // A track counts as playable now when it is missing, not downloadable, a local file or
        // already cached; a downloadable remote episode with no cached file takes the second
        // branch.
        if ((trackItem == null) || !trackItem.isDownloadable() || trackItem.isLocalFile() || audioCacheService.hasCachedFile(trackItem.uri)) {
          AudioItem selectedItem = playlist.getItem(index);
          AudioService.PlayerState currentState = playlist.playerState;

          // Play is offered unless this row is the track the service is currently playing.
          if (playThis && (currentState == AudioService.PlayerState.Playing)) {
          } else {
            menu.add(MENU_PLAY_ONLY, index, Menu.NONE, R.string.audio_context_menu_play);
          }

          if (playThis && ((currentState == AudioService.PlayerState.Playing) || (currentState == AudioService.PlayerState.Preparing))) {
            menu.add(MENU_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
          }

          if (playThis && (currentState != AudioService.PlayerState.Stopped)) {
            menu.add(MENU_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
          }

          if (playThis) {
            if ((service != null) && (service.getCurrentPosition() > 0)) {
              menu.add(MENU_RESTART, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if ((selectedItem != null) && (audioCacheService.getProgress(selectedItem.uri) > 0)) {
            menu.add(MENU_RESTART, index, Menu.NONE, R.string.audio_context_menu_rewind);
          }

          if ((selectedItem != null) && audioCacheService.hasCachedFile(selectedItem.uri)) {
            menu.add(MENU_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
          }
        } else {
          if (downloadOptionsEnabled) {
            CacheItem.CacheState downloadState;
            // Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
            // and download-and-play is also left out while STREAMING; for example, a STREAMING
            // track shows only the plain download entry.
            boolean canDownload = (audioCacheService != null)
                    && ((downloadState = audioCacheService.getStatus(trackItem.uri)) != CacheItem.CacheState.QUEUED)
                    && (downloadState != CacheItem.CacheState.DOWNLOADING)
                    && (downloadState != CacheItem.CacheState.DOWNLOADED)
                    && (downloadState != CacheItem.CacheState.PLAYING);

            if (canDownload) {
              if (audioCacheService.getStatus(trackItem.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
              }

              menu.add(MENU_DOWNLOAD_ONLY, index, Menu.NONE, R.string.audio_context_menu_download);
            }
          }

          boolean downloading = (audioCacheService != null) && (audioCacheService.getStatus(trackItem.uri) == CacheItem.CacheState.DOWNLOADING);

          if (downloading) {
            menu.add(MENU_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
          }

          CacheItem.CacheState streamState;
          // Stream is left out while STREAMING, DOWNLOADING, DOWNLOADED or PLAYING; a QUEUED track
          // can still be streamed.
          boolean canStream = (audioCacheService != null)
                  && ((streamState = audioCacheService.getStatus(trackItem.uri)) != CacheItem.CacheState.STREAMING)
                  && (streamState != CacheItem.CacheState.DOWNLOADING)
                  && (streamState != CacheItem.CacheState.DOWNLOADED)
                  && (streamState != CacheItem.CacheState.PLAYING);

          if (canStream) {
            menu.add(MENU_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream);
          }

          if (playThis && service.isPlaying()) {
            menu.add(MENU_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
          }

          if (playThis && (service.isPlaying() || service.isPaused())) {
            menu.add(MENU_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);

            if ((service != null) && (service.getCurrentPosition() > 0)) {
              menu.add(MENU_RESTART, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(trackItem.uri) > 0) {
            menu.add(MENU_RESTART, index, Menu.NONE, R.string.audio_context_menu_rewind);
          }
        }
      }

      if (shareEnabled) {
        menu.add(MENU_SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }
}
