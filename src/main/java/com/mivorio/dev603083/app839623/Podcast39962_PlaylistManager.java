/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A successful load or expand becomes the static
 * current playlist, which later expand and save requests work from, so a load (or
 * setCurrentPlaylist) must come first. Each step writes a PlaylistStatus both to a field and to
 * private SharedPreferences, and the static readStatus helpers read it from there. A cancel
 * request is handled in onStartCommand on the main thread, so it can mark the active loader or
 * builder cancelled while the worker thread is still busy.
 */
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

public class Podcast39962_PlaylistManager extends IntentService { 

    /**
     * Besides prefixing broadcast and action names, this string names the SharedPreferences file
     * that holds the status, so changing it loses any stored status.
     */
    private static final String BROADCAST_PREFIX = 
			  "com.mivorio.dev603083.app839623.Podcast39962.PlaylistManager.";

    private static final String EXTRA_PREFIX = 
			  "com.mivorio.dev603083.app839623.PlaylistManager.";

	public static final String BROADCAST_PLAYLIST_LOADED =
			  BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			  BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			  BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			  BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String INTENT_LOAD =
			BROADCAST_PREFIX + "action.LOAD";

	public static final String INTENT_EXPAND =
			BROADCAST_PREFIX + "action.EXPAND";

	public static final String INTENT_SAVE =
			BROADCAST_PREFIX + "action.SAVE";
			
	public static final String INTENT_CANCEL =
			BROADCAST_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
			
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ERROR  = 
			  BROADCAST_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS  = 
			  EXTRA_PREFIX + "extra.STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled; 
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that a cancel request or onDestroy can reach whichever loader or builder
     * the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	 
	/**
	 * Static, so it outlives each short-lived service instance; it is replaced only by a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

    public Podcast39962_PlaylistManager() { 
        super("Podcast39962_PlaylistManager");
    } 
    
    /**
     * Without the max-age extra, onHandleIntent falls back to 86400000 ms (one day), so this
     * intent has to put 0 explicitly.
     */
    static Intent createLoadIntent(Context context, String filename) {
       	Intent intent = new Intent(INTENT_LOAD, null, context, Podcast39962_PlaylistManager.class);
       	intent.putExtra(EXTRA_FILENAME, filename);
       	// A max age of 0 disables the age check
       	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * Returns null on cancel, failure, staleness or an IOException, and leaves the reason in
	 * status; onHandleIntent sends that reason in the NOT_LOADED broadcast, while a plain cancel
	 * leaves status unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent in load() does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else {
					// Example: now 10000, saveTimestamp 4000 gives age 6000, which is stale when
					// maxAgeMillis is 5000. A saveTimestamp later than now gives a negative age,
					// which also counts as stale.
					long age = now - loader.saveTimestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Success sends BROADCAST_PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		if (playlist == null || filename == null || "".equals(filename)) {
			// Keep saved = false
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel or onDestroy during the save acts on this
			// saving loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running. The intent is still passed to super, and onHandleIntent then does nothing for
		// it.
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is not marked cancelled, so a running save carries on
		// after the service is destroyed.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (INTENT_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist loaded = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					loaded = loadPlaylist(filename, maxAgeMillis);
					// Checks the service flag, the loader, and also an expander left over from an
					// earlier expand request; any one of them makes this load report
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loaded;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (INTENT_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the rest of the expand works on this snapshot even if the static
				// field changes.
				final Playlist expanding = currentPlaylist;
				if (expanding != null) {
					final String id = expanding.id;
					// The four resource ids default to 0 when the extra is absent, so callers have
					// to supply all of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final Playlist expanded;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving, but a null one does not; savePlaylist
					// then reports ERROR_SAVING for it.
					final boolean saveAfterExpanding =  !("".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, expanding.id);
						return;
					} else {
						Resources res = getResources();
						if (res == null) {
							expanded = null;
						} else {
							this.expander = new Playlist.PlaylistBuilder(expanding.id, expanding.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder builder = this.expander;
								// Copies the source playlist's metadata onto the builder, so the
								// expanded playlist keeps its title, description, author and
								// artwork.
								builder.title = expanding.title;
								builder.description = expanding.description;
								builder.author = expanding.author;
								builder.artworkUrl = expanding.artworkUrl;

								expanded = this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} else {
								expanded = null;
							}
						}
					}

					// The builder may have been cancelled from the main thread during build, so
					// this is checked before the result is used.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (INTENT_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (INTENT_CANCEL.equals(action)) {
				// See also onStartCommand
			}
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always includes the current status name; filename and playlist id are added only when they
	 * are not null.
	 */
	private void sendErrorBroadcast(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Also persists the status, so components that have no reference to this service can read it
	 * through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	public static String getPrefix() { return BROADCAST_PREFIX; }

	private void putStatusPref(String key, PlaylistStatus status) {
		// The preferences file is named after the prefix and opened in private mode.
		SharedPreferences prefs = getSharedPreferences(BROADCAST_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Values are stored by enum name, so renaming a
	 * PlaylistStatus constant makes valueOf throw for an older stored value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(BROADCAST_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * True for LOADING or EXPANDING as last persisted, not from the in-memory field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

}
