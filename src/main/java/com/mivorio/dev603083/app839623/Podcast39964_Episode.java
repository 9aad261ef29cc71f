/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart binds an audio service for playback and an audio cache
 * service for download status and saved positions. onStop unbinds both and drops the three local
 * broadcast receivers that onStart registered. showTrack fills the screen for a chosen track, and
 * playTrack decides whether to play a local or cached file, stream, or start a download. Service
 * callbacks and broadcasts then keep the seek bar, play and pause buttons, status text and menus
 * in step, matched against trackIndex and the playlist the service holds.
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
 * The state comes in three groups: views looked up lazily and cached in fields, service references
 * that are valid only while bound, and playlist plus trackIndex, which say what is on screen.
 */
public class Podcast39964_Episode extends MivorioActivity {
	/**
	 * Static, so every instance shares it; it gates the download, cancel and delete options items
	 * in onPrepareOptionsMenu and the two download entries in the context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared helper that isParentReachable asks whether a parent screen can be reached.
	 */
	private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();

	/**
	 * View fields are filled on first use and stay null if the layout lacks the view; onStop
	 * clears statusTextView and seekBar so they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;
	private TextView statusTextView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Options menu items kept from onCreateOptionsMenu; they are null until the menu has been
	 * created, and updateOptionsMenu then does nothing.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * onStart binds only when both this flag and audioServiceBinding are false, and onStop unbinds
	 * when either is true; startAndBindAudio checks only this flag.
	 */
	private boolean audioServiceBound;
	private boolean cacheServiceBound;

	/**
	 * Set when onStart issues the cache bind and cleared only in onStop, so it stays true after
	 * the connection arrives and onStart does not bind a second time.
	 */
	private boolean cacheBindPending;
	private boolean audioServiceBinding;

	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, with -1 meaning none yet; showTrack sets it
	 * only for an index whose item exists, and onCreate may restore it from saved state.
	 */
	private int trackIndex = -1;
	/**
	 * Flipped on each blink tick so the current-time label alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible;

	/**
	 * Null whenever the audio service is not connected; callers either test it or go through
	 * isPlaylistActive or isPlayingCurrentTrack, which test it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Mode used by the play button and the context menu's Play entry; onStart reloads it from the
	 * podcast preferences. In playTrack only PlayerType.STREAM streams an uncached item, and any
	 * other value starts a download.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created with the activity, so it posts to the main thread; used for the delayed status
	 * refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Last swatch background colour from onToolbarSwatchReady, painted onto the controls bar and
	 * the episode header.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and for the label text; applyToolbarColor replaces it with
	 * the swatch text colour or the toolbar theme's contrast colour.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Single instances, so setPlayPauseVisible can switch the buttons container between them
	 * without creating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private MenuItem gotoCurrentTrackItem;

	/**
	 * -1 until onCreate resolves it; it is read again in showTrack.
	 */
	int contentId = -1;

	/**
	 * Looks up the seek bar once and caches it; returns null when the layout has none, and callers
	 * then use the seekBar field directly after a non-null check.
	 */
	private SeekBar getSeekBar() {
		if( seekBar == null ) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Falls back to defaultState when the cache has no service or reports NONE. For example, while
	 * a file the cache marks DOWNLOADED is playing, the status line shows DOWNLOADED rather than
	 * PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState( String filename, CacheItem.CacheState defaultState ) {
		// prefer the status known to the cache, if any
		CacheItem.CacheState statusState = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheItem.CacheState.NONE;
		if( statusState != CacheItem.CacheState.NONE ) {
			defaultState = statusState;
		}
		return defaultState;
	}

	/**
	 * -1 means no swatch text colour: the icon colour then comes from the contrast colour of the
	 * toolbar theme's primary colour, and keeps its current value when the theme attribute
	 * resolves to 0. SRC_IN tints only the opaque pixels of the play and pause icons. The time,
	 * status, track and date labels take the same colour as text. Each view is optional and
	 * skipped when it is absent.
	 */
	private void applyToolbarColor( final int swatchTextColor ) {
		if( swatchTextColor != -1 ) {
			iconColor = swatchTextColor;
		}
		else {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if( toolbarThemeId != 0 ) {
				iconColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId));
			}
		}

		// icons & texts
		ImageView play = (ImageView)findViewById(R.id.play);
		if( play != null ) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if( pause != null ) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView current = (TextView)findViewById(R.id.time_current);
		if( current != null ) {
			current.setTextColor(iconColor);
		}

		TextView status = (TextView)findViewById(R.id.status_text);
		if( status != null ) {
			status.setTextColor(iconColor);
		}

		TextView total = (TextView)findViewById(R.id.time_total);
		if( total != null ) {
			total.setTextColor(iconColor);
		}

		TextView track = (TextView)findViewById(R.id.track_text);
		if( track != null ) {
			track.setTextColor(iconColor);
		}

		TextView date = (TextView)findViewById(R.id.date_text);
		if( date != null ) {
			date.setTextColor(iconColor);
		}
	}

	/**
	 * On connect, reconciles this activity's playlist with the service's. If the service has no
	 * playlist, or a different one that is not preparing, playing or paused, ours replaces it with
	 * player type 2. If both playlists are the same, the service's instance is adopted. A
	 * different playlist that is busy is left alone. If this activity has no playlist yet, it
	 * adopts the service's playlist when the service uses player type 2 and the owner names match
	 * this class.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected( ComponentName className, IBinder service ) {
			// The reference in the binder may already be cleared; get then returns null, the
			// connection is ignored and audioServiceBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if( audioService == null ) {
				return;
			}

			audioServiceBound = true;

			// Runs before the playlist checks below, so it compares against the playlist as held
			// before any adoption.
			refreshPlaybackUi();

			if( playlist != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if( playlist.isSameAs(servicePlaylist) ) {
					// Taking the service's instance means later reads of getCurrentIndex and
					// playerState see the service's own values.
					playlist = servicePlaylist;
				}
				else {
					AudioService.PlayerState state = servicePlaylist.playerState;
					if( state != AudioService.PlayerState.Preparing &&
							state != AudioService.PlayerState.Playing &&
							state != AudioService.PlayerState.Paused ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Which playlist the service holds may have changed, so the menu is rebuilt to
				// re-evaluate go-to-current and the download items.
				supportInvalidateOptionsMenu();

				// Reconnecting to a service paused on this same track restarts the blinking time
				// label that marks a pause.
				if( audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
					AudioItem item = playlist.getCurrentItem();
					if( item != null && item.isSameAs(audioService.getCurrentItem()) ) {
						startBlinking();
					}
				}
			}
			else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist != null &&
						servicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2 ) {
					// Owner match: the full class name equals the stored owner class name, or
					// contains the stored owner name. A match shows the service's current track on
					// this screen.
					String name = Podcast39964_Episode.this.getClass().getName();
					if( name.equals(servicePlaylist.ownerClassName) ||
							name.contains(servicePlaylist.ownerName) ) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Android calls this when the service process is lost, not on unbind; audioServiceBinding
		// stays set, so onStart does not bind again while onStop still unbinds.
		public void onServiceDisconnected( ComponentName className ) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, selects the shared cache data file and merges this podcast's own cache file into
	 * it, then shows the cache status and menu for the shown track. The saved progress is restored
	 * only when the audio service is absent, holds another playlist, or is on another track.
	 * Otherwise the position refreshPlaybackUi took from the service stands.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected( ComponentName className, IBinder service ) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// Marked bound even when the reference turns out null, so onStop still unbinds the
			// connection.
			cacheServiceBound = true;
			if( audioCacheService != null ) {
				// onStart repeats the same select and merge when the cache is already bound, so
				// both paths leave the shared file selected.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast39964_cache.dat");

				if( playlist != null ) {
					AudioItem item = playlist.getItem(trackIndex);
					if( item != null ) {
						updateStatusFor(item.uri);

						if( audioService == null ||
								!playlist.isSameAs(audioService.getPlaylist()) ||
								audioService.currentTrackIndex != trackIndex ) {
							restoreProgress(item.uri);
						}
					}

					updateOptionsMenu();
				}
			}
		}

		public void onServiceDisconnected( ComponentName className ) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// Blink handler:

	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// Flips only after setCurrentTimeText or refreshPlaybackUi has looked the label up,
			// because currentTimeView is filled lazily.
			if( currentTimeView != null ) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if( blinkHandler != null ) {
			blinkHandler.start();
		}
	}

	/**
	 * Forces the label visible after stopping, so a stop mid-blink never leaves the time hidden;
	 * it does nothing before the label has been looked up.
	 */
	private void stopBlinking() {
		if( blinkHandler != null && currentTimeView != null ) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// AudioCache Functions:

	private boolean canDownload( String filename ) {
		// Without a cache service nothing can be downloaded. Otherwise any state except QUEUED,
		// DOWNLOADING, DOWNLOADED and PLAYING allows it, so PAUSED, STREAMING, CANCELLED or ERROR
		// still permit a download.
		if( audioCacheService == null ) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(filename);
		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Returns the shown track's uri, or an empty string when there is no playlist or no item at
	 * trackIndex. Broadcast handlers compare incoming uris against it and reject empty ones first,
	 * so the empty fallback never matches.
	 */
	private String getCurrentUri() {
		if( playlist != null ) {
			AudioItem item = playlist.getItem(trackIndex);
			if( item != null ) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * Does nothing without a cache service, leaving the status line as it was.
	 */
	private void updateStatusFor( String filename ) {
		if( audioCacheService != null ) {
			showCacheStatus(audioCacheService.getStatus(filename));
		}
	}

	/**
	 * Applies the download, cancel and delete visibility rules of onPrepareOptionsMenu, but
	 * changes only items whose visibility actually differs and invalidates the menu only then.
	 * Download PROGRESS broadcasts call it often, so unchanged state causes no menu rebuild.
	 * Without a cache service or playlist, all three items are hidden.
	 */
	private void updateOptionsMenu() {
		boolean isInvalidateNeeded = false;

		if( audioCacheService == null || playlist == null ) {
			if( downloadItem != null && downloadItem.isVisible() ) {
				downloadItem.setVisible(false);
				isInvalidateNeeded = true;
			}

			if( cancelDownloadItem != null && cancelDownloadItem.isVisible() ) {
				cancelDownloadItem.setVisible(false);
				isInvalidateNeeded = true;
			}

			if( deleteItem != null && deleteItem.isVisible() ) {
				deleteItem.setVisible(false);
				isInvalidateNeeded = true;
			}
		}
		else {
			String filename = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel both require a downloadable item with no cached copy, while
			// delete depends only on a cached copy existing.
			boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(filename);
			if( downloadItem != null ) {
				boolean visible = downloadItem.isVisible();
				boolean newVisibility = isDownloadable && canDownload(filename);
				if( visible != newVisibility ) {
					downloadItem.setVisible(newVisibility);
					isInvalidateNeeded = true;
				}
			}

			if( cancelDownloadItem != null ) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisibility = isDownloadable && isQueuedOrDownloading(filename);
				if( visible != newVisibility ) {
					cancelDownloadItem.setVisible(newVisibility);
					isInvalidateNeeded = true;
				}
			}

			if( deleteItem != null ) {
				boolean visible = deleteItem.isVisible();
				boolean newVisibility = audioCacheService.hasCachedFile(getCurrentUri());

				if( visible != newVisibility ) {
					deleteItem.setVisible(newVisibility);
					isInvalidateNeeded = true;
				}
			}
		}

		if( isInvalidateNeeded ) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows go-to-current when the service holds this playlist and the shown track is not the
	 * playlist's current one, for example viewing track 3 while track 1 plays; the menu is
	 * invalidated only on change.
	 */
	private void updateGotoCurrentItem() {
		if( gotoCurrentTrackItem != null ) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean newVisibility = audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&
					!isCurrentTrack();
			if( visible != newVisibility ) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looks the bar up lazily, like the other view helpers, and does nothing if the layout has
	 * none.
	 */
	private void hideDownloadProgress() {
		if( downloadProgress == null ) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if( downloadProgress != null ) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a queued download as well as an active one; the cancel item and the context menu's
	 * cancel entry use it.
	 */
	private boolean isQueuedOrDownloading( String filename ) {
		if( audioCacheService == null ) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getStatus(filename);
		return state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Unlike isQueuedOrDownloading, this is true only while the transfer is running, not while it
	 * is queued.
	 */
	private boolean isDownloading( String filename ) {
		if( audioCacheService == null ) {
			return false;
		}

		return audioCacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Moves the seek bar to the saved position only when it is positive, so a zero or missing
	 * position leaves the display as it was. The stored value is used directly as a seek bar
	 * position and formatted with formatPosition.
	 */
	private void restoreProgress( String filename ) {
		if( audioCacheService != null ) {
			int position = audioCacheService.getProgress(filename);
			if( position > 0 && getSeekBar() != null ) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatPosition(position));
			}
		}
	}

	private void setCurrentTimeText( String text ) {
		if( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText( String text ) {
		if( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Returns to the start; the time label is reset to 0:00 even when there is no seek bar.
	 */
	private void resetSeekBar() {
		if( seekBar == null ) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if( seekBar != null ) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	// AudioService functions:

	private void pausePlayback() {
		// Pausing applies only when the service holds this playlist and is on this track, so
		// pausing from another episode's screen does nothing. The cache status is set to PAUSED
		// first. The pause itself is sent to the service as a PAUSE action intent through
		// startService.
		if( audioService != null ) {
			boolean matchesCurrentTrack = isPlaylistActive() && audioService.currentTrackIndex == trackIndex;
			if( !matchesCurrentTrack ) {
				return;
			}

			if( audioCacheService != null ) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}

			Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Null and empty names never match, so a broadcast without a file extra is ignored even when
	 * no track is shown.
	 */
	private boolean isCurrentFile( String filename ) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentUri());
	}

	/**
	 * Compares with the playlist's own current index, not the service's, so it works with no
	 * service connected.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when a connected service holds a playlist that isSameAs this one, whatever track it is
	 * on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * isPlaylistActive plus the service's track index equalling the shown one; it does not check
	 * that audio is actually playing.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. When the service has
	 * media loaded for this track, the bar's max and position come from the service, and a
	 * one-second progress loop starts if it is playing. Otherwise the position comes from the
	 * cache's saved progress. The method also reinstalls the seek listener and sets play or pause.
	 * Without both a seek bar and a service it only refreshes the field.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if( seekBar != null && audioService != null ) {
			boolean matchesCurrentTrack = playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;
			if( audioService.isMediaLoaded() && matchesCurrentTrack ) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				if( currentPosition > 0 ) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatPosition(currentPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");

				if( audioService.isPlaying() ) {
					// progressUpdater reposts itself every second for as long as the service keeps
					// playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if( audioCacheService != null && item != null ) {
					int currentPosition = audioCacheService.getProgress(item.uri);
					if( currentPosition > 0 ) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatPosition(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					// Without a cache service or an item, the bar is zeroed but the time label
					// keeps its text.
					seekBar.setProgress(0);
				}
			}

			// Only user drags act. A drag seeks the service when it is on this track, and always
			// updates the label and saves the position to the cache. So a drag on a track that is
			// not playing sets where playTrack will start it, through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch( SeekBar seekBar ) {
				}

				public void onStartTrackingTouch( SeekBar seekBar ) {
				}

				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
					if( fromUser && audioService != null ) {
						boolean matchesCurrentTrack = playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if( matchesCurrentTrack ) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.formatPosition(progress));

						if( audioCacheService != null ) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});

			// Pause shows only when the service is playing this exact track; while another track
			// plays, this screen keeps the play button.
			setPlayPauseVisible(audioService.isPlaying() &&
					playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex);
		}
	}

	/**
	 * Maps the service's current player state onto the UI the same way the STATE_CHANGED handler
	 * does; showTrack calls it to sync a newly shown track. Play and pause are set from isPlaying
	 * alone, before the state branches.
	 */
	private void updateFromService() {
		if( audioService != null ) {
			setPlayPauseVisible(audioService.isPlaying());

			AudioService.PlayerState state = audioService.getPlayerState();
			if( state == AudioService.PlayerState.Playing ) {
				refreshPlaybackUi();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			}
			else if( state == AudioService.PlayerState.Paused ) {
				startBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if( state == AudioService.PlayerState.Stopped ) {
				resetSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			}
			else if( state == AudioService.PlayerState.Preparing ) {
				stopBlinking();

				if( playlist != null ) {
					AudioItem item = playlist.getItem(trackIndex);
					if( item != null && item.isDownloadable() ) {
						if( audioCacheService == null || !audioCacheService.hasCachedFile(item.uri) ) {
							// Buffering is shown only for downloadable items with no cached copy,
							// or when there is no cache service to check.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the seek bar's message queue once a second. Positions are written only for this
	 * track, but rescheduling continues while the service plays any track. It stops when playback
	 * pauses or stops, when the seek bar field is null, or when the service disconnects.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			boolean rescheduleNeeded = false;

			if( seekBar != null && audioService != null ) {
				if( audioService.isPlaying() || audioService.isPaused() ) {
					boolean matchesCurrentTrack = playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
					if( matchesCurrentTrack ) {
						int currentPosition = audioService.getCurrentPosition();
						if( currentPosition > 0 ) {
							seekBar.setProgress(currentPosition);
							setCurrentTimeText(TimeFormatter.formatPosition(currentPosition));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					rescheduleNeeded = audioService.isPlaying();
				}
			}

			if( rescheduleNeeded ) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Returns 0 without a seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	// Activity functions:

	private static void addMenuItem( ContextMenu menu, int itemId, int stringId ) {
		// Skips ids already present, so building the context menu again adds no duplicates; group
		// and order are both Menu.NONE.
		if( menu.findItem(itemId) == null ) {
			menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own display text.
	 */
	private void showCacheStatus( CacheItem.CacheState status ) {
		if( statusTextView == null ) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}

		if( statusTextView != null ) {
			if( status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY ) {
				statusTextView.setText("");
			}
			else {
				statusTextView.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Shares the lazily found status view with showCacheStatus; free text such as buffering or
	 * error messages goes through here.
	 */
	private void setStatusMessage( String message ) {
		if( statusTextView == null ) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}

		if( statusTextView != null ) {
			statusTextView.setText(message);
		}
	}

	/**
	 * The service is started before it is bound, so it keeps running after onStop unbinds. The
	 * binding flag stops onStart from binding a second time while the first bind is pending.
	 */
	private void startAndBindAudio( Intent intent ) {
		startService(intent);
		// When already bound, no new connection callback will arrive, so the UI is refreshed
		// directly.
		if( !audioServiceBound ) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Branch order matters. Local files and assets always play through the service. Live streams
	 * and non-remote items do nothing. Cached remote items play from cache. Otherwise the stream
	 * preference decides between streaming and downloading. Remote items need the cache service;
	 * without it a toast is shown.
	 */
	private void playTrack( PlayerType playerType ) {
		// An invalid index stops before the service handoff, so the service's playlist is not
		// replaced for a track that cannot play.
		if( playlist == null || !playlist.isValidIndex(trackIndex) ) {
			return;
		}

		// A connected service gets this playlist before the play intent. When unbound,
		// onServiceConnected hands it over later, but only if the service is not busy with another
		// playlist.
		if( audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaybackRequested(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if( item == null ) {
			return;
		}

		if( item.isLocalFile() || item.isAsset() ) {
			Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);

			// The seek bar position is the resume point: it is sent as SEEK_TO and saved to the
			// cache, so a drag before pressing play starts playback there.
			int seekPosition = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekPosition);
			if( audioCacheService != null ) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAndBindAudio(serviceIntent);
		}
		else if( item.isCacheDisabled() || !item.isDownloadable() ) {
			return;
		}
		else if( audioCacheService != null ) {
			if( audioCacheService.hasCachedFile(item.uri) ) {
				Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				// Shows STREAMING only when the service is already streaming this same file,
				// otherwise PLAYING.
				showCacheStatus(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
						? CacheItem.CacheState.STREAMING
						: CacheItem.CacheState.PLAYING);
				startAndBindAudio(serviceIntent);
			}
			else if( playerType == PlayerType.STREAM ) {
				Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekPosition);
				audioCacheService.setProgress(item.uri, seekPosition);
				// The mirror of the cached case: shows PLAYING if the service is already playing
				// this file from cache, otherwise STREAMING.
				showCacheStatus(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()
						? CacheItem.CacheState.PLAYING
						: CacheItem.CacheState.STREAMING);
				startAndBindAudio(serviceIntent);
			}
			else if( canDownload(item.uri) ) {
				String filename = item.uri;
				if( filename != null && filename.length() > 0 ) {
					// Downloads need writable external storage; without it a toast is shown and no
					// progress is saved.
					if( !StorageUtils.isExternalStorageWritable() ) {
						Toast.makeText(Podcast39964_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
					else {
						// Progress is stored before the download starts, so playback after the
						// download (the play PendingIntent, as in Download and play) resumes from it.
						audioCacheService.setProgress(item.uri, getSeekPosition());
						// The play pending intent for this track, built with a request code from
						// RequestCodes.nextCode, goes to the download; a false return shows a
						// toast saying the download could not start.
						if( !audioCacheService.downloadWithIntent(filename, false, true, Podcast39964.getPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.nextCode())) ) {
							Toast.makeText(Podcast39964_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		else {
			// Remote items need the cache service even for streaming, because the cached-copy
			// check and progress saving both go through it.
			Toast.makeText(Podcast39964_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns without touching trackIndex when there is no playlist or no item at index, so an
	 * index of -1 from a missing extra leaves the screen unchanged. Otherwise it records the
	 * index, fills the text views, then sets cache status, saved progress, duration and menus. It
	 * finishes by syncing with the audio service's state.
	 */
	private void showTrack( int index ) {
		String title = "";
		String subtitle = "";
		String description = "";
		String artist = "";
		String dateText = "";

		if( playlist == null ) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if( item == null ) {
			return;
		}

		trackIndex = index;

		title = item.title;
		description = item.description;
		artist = item.artist;

		if( item.pubDate != null && item.pubDate.length() > 0 ) {
			Date date = DateParser.parse(item.pubDate);
			Date today = new Date();
			if( date != null ) {
				// A parsed date is shown relative to now at minute resolution, with abbreviated
				// units and months; an unparseable date shows the raw pubDate text.
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				dateText = item.pubDate;
			}
		}

		TextView text = (TextView)findViewById(R.id.title_text);
		if( text != null ) {
			text.setText(title);
		}

		text = (TextView)findViewById(R.id.track_text);
		if( trackIndex != -1 && playlist != null ) {
			// Shown 1-based: trackIndex 0 in a 12-item playlist fills the x_of_y string with 1 and
			// 12.
			subtitle = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if( text != null ) {
				text.setText(subtitle);
				text.setVisibility(View.VISIBLE);
			}
		}
		else if( text != null ) {
			text.setVisibility(View.GONE);
		}

		text = (TextView)findViewById(R.id.date_text);
		// The date view is hidden when there is no pubDate or it parsed to an empty relative
		// string.
		if( dateText != null && dateText.length() > 0 ) {
			if( text != null ) {
				text.setText(dateText);
				text.setVisibility(View.VISIBLE);
			}
		}
		else if( text != null ) {
			text.setVisibility(View.GONE);
		}

		text = (TextView)findViewById(R.id.description_text);
		if( text != null ) {
			// A null description shows the no_description string, while an empty one shows as
			// blank.
			text.setText(description == null ? getString(R.string.no_description) : description);
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		// The artist heading, divider line and text appear or hide together, depending on a
		// non-empty artist.
		if( artist != null && artist.length() > 0 ) {
			if( artistHeading != null ) {
				artistHeading.setVisibility(View.VISIBLE);
			}

			if( artistLine != null ) {
				artistLine.setVisibility(View.VISIBLE);
			}

			if( artistText != null ) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if( artistHeading != null ) {
				artistHeading.setVisibility(View.GONE);
			}

			if( artistLine != null ) {
				artistLine.setVisibility(View.GONE);
			}

			if( artistText != null ) {
				artistText.setVisibility(View.GONE);
			}
		}

		// update status for loaded track

		updateStatusFor(item.uri);
		// The download bar stays only while this track is actively downloading; a queued or
		// finished download hides it.
		if( getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING ) {
			hideDownloadProgress();
		}

		restoreProgress(item.uri);

		// The seek bar max is duration times 1000, so a duration of 90 gives 90000; items with no
		// positive duration keep the previous max and total text.
		if( item.duration > 0 ) {
			setTotalTimeText(TimeFormatter.formatDuration(item.duration));
			if( getSeekBar() != null ) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		updateGotoCurrentItem();
		updateOptionsMenu();
		// Service state is applied last, so it overrides the cache-derived status and progress set
		// above.
		updateFromService();

		getActivityTitleForAnalytics();
		String contentDescription = "Podcast (" +
				AppColorResolver.resolve(Podcast39964_Episode.this, contentId) + ")";
	}

	/**
	 * Shows exactly one of play and pause and points the container's click at the matching action,
	 * so a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisible( boolean isPlaying ) {
		if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if( buttonsView == null ) {
			buttonsView = findViewById(R.id.buttons);
		}

		if( buttonsView != null ) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if( playButton != null ) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if( pauseButton != null ) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * NONE without a cache service, which showTrack then treats as not downloading.
	 */
	private CacheItem.CacheState getCacheState( String filename ) {
		if( audioCacheService != null ) {
			return audioCacheService.getStatus(filename);
		}

		return CacheItem.CacheState.NONE;
	}

	/**
	 * The saved index is read back in onCreate; the playlist itself is not saved, and onStart
	 * fetches it again from the playlist manager.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		// Call through to super so Android restores the rest of the widgets

		super.onSaveInstanceState(outState);

		// Store the current track

		outState.putInt("Track", trackIndex);
	}

	/**
	 * The track index is restored in onCreate instead, so only the base class restore runs here.
	 */
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		// Call through to super so Android restores the rest of the widgets

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handle broadcasts coming from AudioService
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		// This method is called from the main thread of your application
		// when an intent arrives from AudioService

		@Override
		public void onReceive( Context context, Intent intent ) {
			// A STATE_CHANGED for another player type, another playlist position or another item
			// resets the controls to idle, so this screen reflects only playback of its own track.
			// Matching states drive the same UI changes as updateFromService. Preparing returns
			// early, before the go-to-current refresh.
			String action = intent.getAction();
			if( "com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED".equals(action) ) {
				String state = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev603083.app839623.extra.CURRENT_ITEM");

				if( playerType != 2 ||
						playlist == null ||
						currentItem == null ||
						playlist.getCurrentIndex() != trackIndex ||
						!currentItem.isSameAs(playlist.getCurrentItem()) ) {
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlinking();
					return;
				}

				// The STATE extra must be the exact name of a PlayerState constant, because
				// Enum.valueOf rejects any other value with an exception.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
				setPlayPauseVisible(newState == AudioService.PlayerState.Playing);

				if( newState == AudioService.PlayerState.Playing ) {
					refreshPlaybackUi();
					stopBlinking();
					showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
				}
				else if( newState == AudioService.PlayerState.Paused ) {
					startBlinking();
					showCacheStatus(CacheItem.CacheState.PAUSED);
				}
				else if( newState == AudioService.PlayerState.Stopped ) {
					resetSeekBar();
					stopBlinking();
					showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
				}
				else if( newState == AudioService.PlayerState.Preparing ) {
					stopBlinking();

					if( playlist != null ) {
						AudioItem item = playlist.getItem(trackIndex);
						if( item != null ) {
							if( item.isDownloadable() ) {
								if( audioCacheService == null || !audioCacheService.hasCachedFile(item.uri) ) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					return;
				}

				// The go-to-current item is re-evaluated only once the track is playing.
				if( AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing ) {
					updateGotoCurrentItem();
				}
			}
			else if( "com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED".equals(action) ) {
				// Positions for the shown file move the seek bar and are saved to the cache, so
				// the last position survives after the service stops.
				String filename = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILE");
				if( isCurrentFile(filename) ) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.SEEK_POSITION", 0);
					if( getSeekBar() != null ) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatPosition(seekPosition));
					}

					if( audioCacheService != null ) {
						audioCacheService.setProgress(filename, seekPosition);
					}
				}
			}
			else if( "com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// nothing to update here
			}
			else if( "com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED".equals(action) ) {
				// This local shadows the field, which is read through Podcast39964_Episode.this.
				// Any different index, including -1, goes to showTrack, which ignores indexes
				// without an item.
				int trackIndex = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", -1);
				if( trackIndex != Podcast39964_Episode.this.trackIndex ) {
					showTrack(trackIndex);
				}

				return;
			}
			else if( "com.mivorio.dev603083.app839623.broadcast.ERROR".equals(action) ) {
				if( audioService != null ) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Every branch acts only when the event's FROM_URI is non-empty and equals the shown track's
	 * uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
				if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()) ) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app839623.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app839623.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows progress of total, and both byte counts
					// go through scaleProgress into int values for the bar. The bar hides once the
					// scaled progress reaches the scaled total. With a total of 0 or less, only
					// the received byte count is shown.
					if( totalBytes > 0 ) {
						setStatusMessage(TimeFormatter.formatTransferProgress(context,
								progressBytes,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

						int scaledProgress = TimeFormatter.scaleProgress(progressBytes);
						int scaledTotal = TimeFormatter.scaleProgress(totalBytes);
						if( downloadProgress == null ) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if( downloadProgress != null ) {
							downloadProgress.setMax(scaledTotal);
							downloadProgress.setProgress(scaledProgress);
							downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatTransfer(context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					// Refreshed on each progress event so the download item turns into cancel once
					// the cache reports the transfer.
					updateOptionsMenu();
				}
			}
			else if( "com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
				if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()) ) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
			else if( "com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
				if( fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()) ) {
					String message = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");
					if( message != null && message.length() > 0 ) {
						// A non-empty error message is shown through the error_message format;
						// otherwise the ERROR state text is used.
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateOptionsMenu();
				}
			}
		}
	}

	/**
	 * Reacts to cache events; apart from LOADED, each branch handles only events whose uri matches
	 * the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if( "com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILENAME");
				// Loading either the shared cache file or this podcast's own file can change which
				// items count as cached, so the menu is refreshed.
				if( filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast39964_cache.dat")) ) {
					updateOptionsMenu();
				}
			}
			else if( "com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
				if( fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri()) ) {
					updateOptionsMenu();
				}
			}
			else if( "com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
				if( fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri()) ) {
					// A finished download and a file that was already cached end the same way: the
					// bar is hidden, the menu refreshed and DOWNLOADED shown.
					hideDownloadProgress();
					updateOptionsMenu();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					// Update file status

					if( audioCacheService != null && playlist != null ) {
						// -1 means the audio service is unbound or on another track; only the
						// status changes and the stored progress is kept.
						int position = -1;
						if( isPlayingCurrentTrack() ) {
							position = audioService.getCurrentPosition();
						}

						// retain position but change status
						if( position != -1  ) {
							audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if( "com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
				if( fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri()) ) {
					// The deleted message stays for 4500 ms. The status is then recomputed:
					// PLAYING or PAUSED when the service is in either state, otherwise the cache's
					// status. getCurrentUri is read when the runnable fires, so a track switched
					// in the meantime gets its own status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if( handler != null ) {
						// Give user some time to see the status, then update it:
						handler.postDelayed(new Runnable() {
							public void run() {
								if( audioService != null ) {
									if( audioService.isPlaying() ) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									}
									else if( audioService.isPaused() ) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									}
									else if( audioCacheService != null ) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								else if( audioCacheService != null ) {
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}

								updateOptionsMenu();
							}
						},
								4500);
					}

					// The toast appears at once, while the status line changes only after the
					// delay.
					Toast.makeText(Podcast39964_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if( "com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
				if( fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri()) ) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateOptionsMenu();
				}
			}
			else if( "com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
				if( fromUri != null &&
						fromUri.length() > 0 &&
						fromUri.equals(getCurrentUri()) ) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");
					if( errorMessage != null && errorMessage.length() > 0 ) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					updateOptionsMenu();
				}
			}
			else if( "com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILE");
				if( filename != null &&
						filename.length() > 0 &&
						filename.equals(getCurrentUri()) ) {
					String status = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATUS");
					if( status != null ) {
						// The STATUS extra must name a CacheState constant exactly, because
						// valueOf rejects anything else.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						showCacheStatus(state);
						updateOptionsMenu();
					}
				}
			}
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		public void onClick( View v ) {
			// Plays the shown track in the play mode that onStart loaded from preferences.
			playTrack(playMode);
			Podcast39964_Episode.this.getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick( View v ) {
			// pausePlayback ignores the tap unless the service is on this playlist and track.
			pausePlayback();
		}
	}

	// Activity overrides:

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Keeps the go-to-current and download-related items so updateOptionsMenu and
		// updateGotoCurrentItem can change them later. When sharing is enabled, the share item is
		// pinned to the action bar with its icon. The base class call gets the inflater and true
		// as extra arguments.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if( shareMenuEnabled ) {
			MenuItem item = menu.findItem(R.id.share);
			if( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Go-to-current shows when the service holds this playlist, the playlist has a current
		// track other than -1, and it differs from the shown one.
		if( gotoCurrentTrackItem != null ) {
			if( playlist != null && audioService != null ) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist &&
						currentTrack != -1 &&
						currentTrack != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// The download items need downloads enabled, a cache service and a playlist; otherwise all
		// three are hidden.
		if( downloadEnabled && audioCacheService != null && playlist != null ) {
			String filename = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(filename);
			if( downloadItem != null ) {
				downloadItem.setVisible(isDownloadable && canDownload(filename));
			}

			if( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
			}

			if( deleteItem != null ) {
				deleteItem.setVisible(audioCacheService.hasCachedFile(getCurrentUri()));
			}
		}
		else {
			if( downloadItem != null ) {
				downloadItem.setVisible(false);
			}

			if( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible(false);
			}

			if( deleteItem != null ) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int currentIndex;
		switch( item.getItemId() ) {
			case R.id.share: {
				// Builds "title (album, artist, date) uri" from only the parts that are present.
				// For example, album A plus a date gives "title (A, date) uri", and artist only
				// gives "title (artist) uri". A date that does not parse is left out. Without a
				// playlist the activity title is shared; with a playlist but no item, the text is
				// empty.
				String trackTitle = "";
				String albumTitle = "";
				String artists = "";
				String date = "";
				String text = getTitle().toString();
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if( audioItem != null ) {
						trackTitle = audioItem.title;
						albumTitle = audioItem.album;
						artists = audioItem.artist;
						date = audioItem.pubDate;

						boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
						boolean hasArtists = artists != null && artists.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if( hasAlbumTitle || hasArtists || hasDate ) {
							trackTitle += " (";
							if( hasAlbumTitle ) {
								trackTitle += albumTitle;
								if( hasArtists ) {
									trackTitle += ", " + artists;
								}

								if( hasDate ) {
									Date parsedDate = DateParser.parse(date);
									if( parsedDate != null ) {
										trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if( hasArtists ) {
								trackTitle += artists;
								if( hasDate ) {
									Date parsedDate = DateParser.parse(date);
									if( parsedDate != null ) {
										trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if( hasDate ) {
								Date parsedDate = DateParser.parse(date);
								if( parsedDate != null ) {
									trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							trackTitle += ")";
						}

						trackTitle += " ";
						trackTitle += audioItem.uri;
					}

					text = trackTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is wrapped by the listening_to format string and sent as plain text
				// through ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(shareIntent);
				return true;
			}

			case R.id.rewind: {
				// Rewinds only when the service holds this playlist, and zeroes the saved progress
				// of the playlist's current item; the bar resets only when the shown track is the
				// one the service is on.
				if( isPlaylistActive() ) {
					audioService.seekTo(0);
					if( audioCacheService != null && playlist != null ) {
						AudioItem currentItem = playlist.getCurrentItem();
						if( currentItem != null ) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if( getSeekBar() != null && isPlayingCurrentTrack() ) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			}

			case R.id.stop: {
				// Stop is sent as a STOP action intent, and only when the service holds this
				// playlist.
				if( isPlaylistActive() ) {
					Intent stopIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;
			}

			case R.id.download: {
				// With the cache bound, the download is requested directly; otherwise a DOWNLOAD
				// intent with autoplay off starts the cache service to do it.
				if( audioCacheService != null ) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}

				return true;
			}

			case R.id.delete: {
				// Same split as download: a direct call when bound, otherwise a DELETE intent
				// carrying the uri.
				if( audioCacheService != null ) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}

				return true;
			}

			case R.id.cancel_download: {
				// Cancelling needs the bound cache service; without it the item does nothing.
				if( audioCacheService != null ) {
					audioCacheService.cancelDownload(getCurrentUri());
				}

				return true;
			}

			case R.id.goto_current_track: {
				if( playlist != null ) {
					// Shows the playlist's current track; -1 means there is none, and a toast says
					// so.
					currentIndex = playlist.getCurrentIndex();
					if( currentIndex != -1 ) {
						showTrack(currentIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;
			}

			case R.id.preferences: {
				// Changed preferences take effect at the next onStart, where playMode is read
				// again.
				Intent intent = new Intent(Podcast39964_Episode.this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			// Stream always streams whatever the preferred mode is, while Play uses the
			// preference.
			case MENU_STREAM: {
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}

			case MENU_PLAY: {
				playTrack(playMode);
				getActivityTitleForAnalytics();
				return true;
			}

			case MENU_DOWNLOAD: {
				if( audioCacheService != null ) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}

				return true;
			}

			case MENU_DOWNLOAD_AND_PLAY: {
				// Builds a play pending intent for the shown track. With the cache bound it goes
				// straight to the cache service. Otherwise it travels inside a DOWNLOAD intent
				// with AUTOPLAY set.
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if( audioItem != null ) {
						int requestCode = RequestCodes.nextCode();
						PendingIntent pendingIntent = Podcast39964.getPlayPendingIntent(this,
								playlist,
								trackIndex,
								audioItem.title,
								requestCode);

						if( audioCacheService != null ) {
							audioCacheService.downloadWithIntent(getCurrentUri(), false, true, pendingIntent);
						}
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentUri());
							serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}

						getActivityTitleForAnalytics();
					}
				}

				return true;
			}

			case MENU_CANCEL_DOWNLOAD: {
				if( audioCacheService != null ) {
					audioCacheService.cancelDownload(getCurrentUri());
				}

				return true;
			}

			case MENU_PAUSE: {
				// Checked again here because the context menu may have been built before playback
				// moved to another track.
				if( isPlayingCurrentTrack() ) {
					pausePlayback();
				}

				return true;
			}

			case MENU_STOP: {
				// Same as the options menu stop: a STOP action only when the service holds this
				// playlist.
				if( isPlaylistActive() ) {
					Intent stopIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;
			}

			case MENU_REWIND: {
				if( isPlaylistActive() ) {
					audioService.seekTo(0);

					if( audioCacheService != null && playlist != null ) {
						AudioItem currentItem = playlist.getCurrentItem();
						if( currentItem != null ) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if( getSeekBar() != null && isPlayingCurrentTrack() ) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;
			}

			case MENU_DELETE: {
				if( audioCacheService != null ) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}

				return true;
			}
		}

		// Ids not handled above, including the base class's own, fall through to super.
		return super.onContextItemSelected(item);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor,
			int swatchTextColor ) {
		// -1 means no swatch color; the controls and header then keep their backgrounds.
		if( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if( controls != null ) {
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if( header != null ) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		// The text colour is applied even when there is no swatch background, falling back to the
		// theme's contrast colour.
		applyToolbarColor(swatchTextColor);
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if( menu == null ) {
			return;
		}

		// Nothing beyond the header is added without a cache service and a playlist. A
		// downloadable item with no cached copy gets download entries when allowed and cancel
		// while queued or downloading. It gets stream unless streaming, downloading, downloaded,
		// playing or paused, and pause or stop when the service is on this track. Other items get
		// Play unless this track plays, plus the same pause and stop.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if( audioCacheService != null && playlist != null ) {
			AudioItem item = playlist.getItem(trackIndex);
			if( item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentUri()) ) {
				// Both download entries appear together, gated by downloadEnabled and canDownload.
				if( downloadEnabled && canDownload(getCurrentUri()) ) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if( isQueuedOrDownloading(getCurrentUri()) ) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				boolean canStream = false;
				if( audioCacheService != null ) {
					String filename = getCurrentUri();
					CacheItem.CacheState state = audioCacheService.getStatus(filename);
					if( state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING &&
							state != CacheItem.CacheState.PAUSED ) {
						canStream = true;
					}
				}

				if( canStream ) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if( isPlayingCurrentTrack() && audioService.isPlaying() ) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else if( audioService == null ) {
				if( !isPlayingCurrentTrack() || !audioService.isPlaying() ) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				if( !isPlayingCurrentTrack() || !audioService.isPlaying() ) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}

				if( isPlayingCurrentTrack() && audioService.isPlaying() ) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar is past zero, and Delete only when a cached
			// copy exists.
			if( seekBar != null && seekBar.getProgress() > 0 ) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if( audioCacheService.hasCachedFile(getCurrentUri()) ) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the same string resource that onCreate sets as the toolbar title.
		return getString(R.string.Podcast39964_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad again into contentAdLayout after the base class's delayed load;
		// onCreate also loads it once.
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the material style name.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		// Keep a copy of local broadcast manager

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39964_activity_title);

		// Controls are inflated from a ViewStub using the episode_controls layout, so any view
		// inside that layout exists only after inflate; the button lookups below run after it.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if( musicControls != null ) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID lets the inflated view keep the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if( view == null ) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// Play, pause and their container also open the context menu on a long press.
		if( playButton != null ) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if( buttonsView == null ) {
			buttonsView = findViewById(R.id.buttons);
		}
		if( buttonsView != null ) {
			registerForContextMenu(buttonsView);
		}

		// -1 marks the content id as not yet resolved.
		if( contentId == -1 ) {
			contentId = AppColorResolver.resolveContentId(this, "com.mivorio.dev603083.app839623.Podcast39964");
		}

		// The saved index stays in trackIndex, and onStart prefers it over the intent's
		// TRACK_INDEX, so the same episode reappears after recreation.
		if( savedInstanceState != null ) {
			trackIndex = savedInstanceState.getInt("Track");
			if( playlist != null && trackIndex != -1 ) {
				showTrack(trackIndex);
			}
		}

		if( playlist != null && trackIndex == -1 ) {
			Intent intent = getIntent();
			if( intent != null ) {
				int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39964_PlaylistManager.getCurrentPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		// assign content ad if available
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 selects the theme-derived icon colour until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	@Override
	public void onNewIntent( Intent newIntent ) {
		// The new intent replaces the stored one, so later getIntent calls read its extras. The
		// playlist is replaced only when the manager has one, and -1 leaves the shown track
		// unchanged.
		if( newIntent != null ) {
			setIntent(newIntent);

			Playlist newPlaylist = Podcast39964_PlaylistManager.getCurrentPlaylist();
			if( newPlaylist != null ) {
				playlist = newPlaylist;
			}

			int intentTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if( intentTrackIndex != -1 ) {
				showTrack(intentTrackIndex);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the playlist manager; a trackIndex from saved state or an
		// earlier showTrack wins over the intent's TRACK_INDEX.
		if( playlist == null ) {
			playlist = Podcast39964_PlaylistManager.getCurrentPlaylist();
		}

		if( playlist != null ) {
			if( trackIndex != -1 ) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if( intent != null ) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if( intentTrackIndex != -1 ) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		// Read on every start, so a preference change applies when the user returns to this
		// screen.
		playMode = PodcastPreferences.getDefaultPlayMode(Podcast39964_Episode.this);

		// Bind to Audio Service

		if( !audioServiceBound && !audioServiceBinding ) {
			// The audio service is bound here, with BIND_AUTO_CREATE creating it, but not started;
			// startService runs only when playback, pause or stop is requested.
			audioServiceBinding = true;

			Intent intent = new Intent("com.mivorio.dev603083.app839623.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if( !cacheServiceBound && !cacheBindPending ) {
			// The cache service is both started and bound, with BIND_IMPORTANT; when already
			// bound, only the file selection and merge are repeated.
			cacheBindPending = true;

			Intent cacheServiceIntent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if( cacheServiceBound ) {
			if( audioCacheService != null ) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast39964_cache.dat");
			}
		}

		// Each receiver is registered with the local broadcast manager at most once per start and
		// dropped in onStop, so broadcasts are handled only between onStart and onStop.
		if( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app839623.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if( fileDownloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if( fileDownloaderReceiver != null ) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if( audioCacheServiceReceiver == null ) {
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
			if( audioCacheServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// bindService connects asynchronously, so on a fresh start this refresh usually finds no
		// service, and the connection callbacks refresh again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Asks the cache to save before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind from services

		if( audioServiceBound || audioServiceBinding ) {
			// Unbinds even while a bind is still pending, then clears the flags so the next
			// onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if( cacheServiceBound || cacheBindPending ) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if( fileDownloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if( audioCacheServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped, so the next start looks them up again.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Context menu item ids, 11 to 19, added with group Menu.NONE; they must stay distinct from
	 * each other and from ids the base class handles, because the switch matches them first.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
}
