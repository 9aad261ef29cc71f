/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is caught in onStartCommand on the main thread, where it flips the cancel state of
 * whichever loader or builder the worker is using. Every outcome goes out as a local broadcast,
 * and failure broadcasts carry the status name. setStatus mirrors each status into private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving helpers can read
 * it without a service instance. The static currentPlaylist is the input of EXPAND and SAVE. It is
 * set by a successful load or expand, or by setCurrentPlaylist; without one, those requests end in
 * an error status.
 */
package com.mivorio.dev603083.app839623;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39964_PlaylistManager extends IntentService {
  /**
   * Static, so it survives the service stopping between requests and is shared by every instance
   * in the process.
   */
  private static Playlist currentPlaylist;

  /**
   * Set by CANCEL and not reset in this class, so once it is set, any later LOAD or EXPAND handled
   * by this same instance reports a cancelled status.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * These hold the loader and builder of the running request so that the main-thread CANCEL and
   * onDestroy can reach them; each new request replaces them, and they are not cleared afterwards.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Podcast39964_PlaylistManager() {
    super("Podcast39964_PlaylistManager");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is acted on here, on the main thread, because queued intents run one at a time:
    // onHandleIntent would only reach it after the work it is meant to stop. The intent is still
    // passed to super, so it is queued as well and does nothing there.
    if(intent != null && "com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;

      if(loader != null) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }

      if(builder != null) {
        builder.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();
      if("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME");
        // defaults to one day
        long maxLoadAge = intent.getLongExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // A null or empty filename ends the request with ERROR_LOADING before any loader is
        // created; when the name was null, the ERROR broadcast carries no FILENAME extra.
        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxLoadAge);
        // Cancellation is checked after loading returns and overrides its result: a cancel that
        // arrives mid-load turns even a loaded playlist into CANCELLED_LOADING and an ERROR
        // broadcast.
        if(this.cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if(playlist != null) {
          if(playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
            // sees the new playlist; the status stays FRESH, as loadPlaylist set it.
            Podcast39964_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the
          // last also when the loader only reported failure.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The static playlist is read once into a local, so a concurrent setCurrentPlaylist
        // doesn't change which playlist this run expands; with none set, expansion fails at once
        // with ERROR_EXPANDING.
        Playlist playlistToExpand = currentPlaylist;
        String playlistToExpandId = null;
        if(playlistToExpand != null) {
          playlistToExpandId = playlistToExpand.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // All four array resource ids must be supplied. Each defaults to 0, which is not a valid
        // resource id, and getStringArray throws for an id it can't find.
        int filesResId = intent.getIntExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId = intent.getIntExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME");
        Resources resources = null;

        // An empty filename turns saving off, but a null one passes this test and savePlaylist
        // rejects it. Example: SAVE_AFTER_EXPANDING true and no FILENAME extra gives status
        // EXPANDED, then ERROR_SAVING with an ERROR broadcast.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        String[] files = null;
        String[] titles = null;
        String[] descriptions = null;
        String[] trackTypes = null;

        playlist = null;
        // A CANCEL already received by this instance stops the run before any resources are read.
        if(this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        } else if(playlistToExpand != null) {
          resources = getResources();
          if(resources != null) {
            // Stored in the field before addTracks runs, so CANCEL or onDestroy can cancel it
            // mid-build; the new playlist keeps the old id and title and copies the artwork,
            // homepage, description and type.
            builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
            if(builder != null) {
              files = resources.getStringArray(filesResId);
              titles = resources.getStringArray(titlesResId);
              descriptions = resources.getStringArray(descriptionsResId);
              trackTypes = resources.getStringArray(typesResId);

              builder.artworkUrl = playlistToExpand.artworkUrl;
              builder.homepageUrl = playlistToExpand.homepageUrl;
              builder.description = playlistToExpand.description;
              builder.type = playlistToExpand.type;
              playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancelled builder wins over any result it produced; otherwise a null playlist means
        // getResources returned null or the build produced nothing.
        if(builder != null && builder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpandId);
        } else if(playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistToExpandId);
        } else {
          // Order matters for listeners: the status becomes EXPANDED, AudioService is told,
          // currentPlaylist is replaced and PLAYLIST_EXPANDED is sent, and only then does a save
          // move the status on to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the newly built playlist.
          AudioService.onPlaylistExpanded(playlist);

          if(playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast39964_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          if(saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
      } else if("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever the static currentPlaylist holds at this moment; if none is set,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.CANCEL".equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
   * If the loader ends cancelled without failing, it returns null and leaves the status at
   * LOADING, for the caller to turn into CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null) {
      try {
        // The clock is read before load, so the age counts from when the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if(!loader.isCancelled() && !loader.isFailed()) {
          final long loadAge = now - loader.saveTimestamp;
          // A max age of 0 or below skips the check, and a negative age means the save timestamp
          // is later than now, which also counts as STALE. Example: a max of 86400000 and a file
          // saved 90000000 ms earlier gives a loadAge of 90000000, which exceeds the max, so the
          // result is STALE and getPlaylist is never called.
          if(maxAgeMilliseconds > 0 && (loadAge < 0 || loadAge > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if(loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch(FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Needs a playlist and a non-empty filename; otherwise it reports ERROR_SAVING with an ERROR
   * broadcast and writes nothing.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field with one wrapping the playlist, so onDestroy sees this save; the
    // SAVING status set just above is what keeps onDestroy from cancelling it.
    loader = new Playlist.PlaylistLoader(playlist);
    if(loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch(IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager, and the framework calls onCreate before any intent
    // is handled, so it is set by the time onHandleIntent runs.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone when the service is destroyed. Only loading, or saving while
    // the status says otherwise, is cancelled.
    if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    // A builder that is still pending or running is cancelled, so an EXPAND in progress stops when
    // the service is destroyed.
    if(builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }

		super.onDestroy();
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  /**
   * The STATUS extra is read from the field, so every caller sets the status first; a null
   * filename or id is left out of the intent rather than sent as null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * This is the shared start of the action and broadcast strings; the extra keys begin differently
   * and do not share it.
   */
  public static String getPrefix() {
    return "com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.";
  }

  /**
   * The field serves this instance, and the preference serves the static readers in other
   * components; commit writes synchronously, so a getStatus call right afterwards returns the new
   * value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatusPref("STATUS", status);
  }

  private void putStatusPref(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager", MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until a status has been stored; the stored string is an enum name written by
   * putStatusPref, which valueOf turns back into the constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager", MODE_PRIVATE);
    if(prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so both checks are true while an
   * expand runs.
   */
  static boolean isLoading(ContextWrapper c) {
    PlaylistStatus playlistStatus = getStatus(c);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper c) {
    return (getStatus(c) == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper c) {
    PlaylistStatus playlistStatus = getStatus(c);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
   * is accepted.
   */
  static Intent createLoadIntent(Context c, String filename) {
    Intent i = new Intent("com.mivorio.dev603083.app839623.Podcast39964.PlaylistManager.action.LOAD", null, c, Podcast39964_PlaylistManager.class);
    i.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.FILENAME", filename);
    i.putExtra("com.mivorio.dev603083.app839623.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }

  /**
   * Lets other code seed the playlist that later EXPAND and SAVE requests read.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Podcast39964_PlaylistManager.currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
}
