/*
 * Shows one podcast episode taken from a shared playlist, with play and pause controls, a seek
 * bar, status text and menus to download, cancel, delete, stream, stop or rewind it. In onStart it
 * binds to AudioService for playback and to AudioCacheService for downloads and saved positions,
 * and it registers three local broadcast receivers; onStop undoes all of these. showTrack fills
 * the views for trackIndex and then reads status from both services. playWithMode chooses between
 * playing a local or cached file, streaming, or starting a download that plays when done. Either
 * service reference can be null until its connection callback runs, so nearly every method checks
 * it first.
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

public class Podcast39963_Episode extends MivorioActivity {
    /**
     * Gates the download entries in both the context menu and onPrepareOptionsMenu; it is static,
     * so every instance of this screen sees the same value.
     */
    private static boolean downloadsAllowed = true;
    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static MivorioActivity.NavigationChecker parentReachability = new MivorioActivity.NavigationChecker();
    /**
     * Created in the constructor; its runnable flips currentTimeText between visible and invisible
     * while playback is paused.
     */
    private BlinkHandler blinkHandler;
    /**
     * Toggled on each blink tick, so successive runs alternate between hiding and showing the
     * current time.
     */
    private boolean blinkVisible;
    private TextView currentTimeText;
    
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private TextView statusText;
    private TextView totalTimeText;
    /**
     * Source of every AudioItem shown. It may be replaced by the shared playlist, by the service's
     * playlist when both are the same, or by the service's playlist when this screen had none.
     */
    private Playlist playlist;
    /**
     * Non-null only between a successful audioServiceConnection callback and onStop or a
     * disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onCreateOptionsMenu; null until the options menu has been inflated, which is why
     * every method that changes its visibility checks it first.
     */
    private MenuItem goToTrackItem;
    
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Non-null only while the cache service is bound; otherwise download, cancel and delete
     * requests fall back to start-service intents or are dropped.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Set together with deleteItem and cancelDownloadItem when the options menu is inflated, and
     * shown or hidden by updateMenuItems and onPrepareOptionsMenu.
     */
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * True once the audio service has connected with a live reference.
     */
    private boolean audioServiceBound;
    private boolean cacheServiceBound;
    /**
     * Set before binding the cache service, so a second onStart before the connection callback
     * does not bind again.
     */
    private boolean cacheBindPending;
    /**
     * Set before bindService is called and kept until onStop. onStop unbinds when either this or
     * audioServiceBound is true, because a bind in progress must also be released.
     */
    private boolean audioServiceBinding;
    
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * A value of -1 means not yet resolved; onCreate resolves it from the Podcast39963 class name.
     */
    int contentId = -1;
    /**
     * Index into playlist of the episode shown; -1 means none. It is saved under "Track" and read
     * back in onCreate.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Defaults to STREAM and is overwritten in onStart from PodcastPreferences; the play button
     * and context id 15 use it.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tint; it stays in effect when applyToolbarTint is asked to derive a tint but the
     * theme attribute resolves to 0.
     */
    private int toolbarTint = 0xdfffffff;
    private int swatchColor;
    /**
     * Single instances, so updatePlayPauseButtons can swap the container's click handler without
     * creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the bar up lazily. onStop clears the field, so the next call after a restart finds the
     * view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache's state for the file unless it is NONE or the cache is unbound, in which
     * case the caller's fallback wins. For example, DOWNLOADED with fallback PLAYING gives
     * DOWNLOADED, while NONE with fallback PLAYING gives PLAYING.
     */
    private CacheItem.CacheState resolveStatus(String fileName, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = this.audioCacheService != null
                ? this.audioCacheService.getStatus(fileName)
                : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            return fallback;
        }
        return status;
    }

    /**
     * Shows the state's display text, except that STOPPED and READY blank the status line instead
     * of naming the state.
     */
    private void setStatus(CacheItem.CacheState status) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // The view is looked up once and cached. A missing view makes this a no-op.
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                this.statusText.setText("");
                return;
            }
            this.statusText.setText(status.getDisplayText(this));
        }
    }

    /**
     * A tint of -1 means derive one: the contrast colour of the toolbar theme's primary colour.
     * Any other value is stored as is. When the theme attribute resolves to 0, the previous
     * toolbarTint stays in use.
     */
    private void applyToolbarTint(int tint) {
        int color;
        if (tint == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
                this.toolbarTint = color;
            }
        } else {
            this.toolbarTint = tint;
        }

        // The same colour goes to the play and pause icons through an SRC_IN filter and to the
        // current time, status, total time, track and date texts.
        final int finalTint = this.toolbarTint;
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(finalTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(finalTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(finalTint);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(finalTint);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(finalTint);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(finalTint);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(finalTint);
        }

    }

    /**
     * Plays with the preferred mode read in onStart, so a tap follows the user's default rather
     * than forcing streaming.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            playWithMode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Forwards to pausePlayback, which does nothing unless the service's current track is the one
     * shown.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * startService is always called, so playback continues after this screen unbinds. It binds
     * only when not already bound. When already bound, no onServiceConnected will follow, so the
     * seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Adds an entry only when its id is not already in the menu, so the branches of
     * onCreateContextMenu can offer the same id without producing duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the container's click handler matches the one
     * hidden. While playing, a tap on the container pauses; otherwise it plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            // Swapping the listener here keeps the container's click consistent with the visible
            // button, without the buttons having to receive the tap themselves.
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Cases are tried in order: local file or asset, then item not cacheable, then no cache
     * service, then already cached, then STREAM mode, then download and play. Each playing path
     * first saves the seek bar position in the cache under the item uri and sends it as SEEK_TO,
     * so playback resumes where the bar shows.
     */
    private void playWithMode(PlayerType mode) {
        // Without a playlist or with an index outside it there is nothing to play, and the service
        // is left untouched.
        if ((this.playlist == null) || (!this.playlist.isValidIndex(this.trackIndex))) {
            return;
        }
        // The service receives this playlist and player type 2 before the PLAY intent is sent, so
        // the TRACK_INDEX in that intent refers to this playlist.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaybackRequested(true);
        }
        AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item == null) {
            return;
        }

        // Local items are played directly, without going through the cache
        if (item.isLocalFile() || item.isAsset()) {
            // The PLAY action carries the track index, player type 2 and the start position taken
            // from the seek bar.
            Intent playIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", this.trackIndex);
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekPosition);
            if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(item.uri, seekPosition);
            }
            setStatus(CacheItem.CacheState.PLAYING);
            startAudioService(playIntent);
            return;
        }

        // Items with caching disabled, or that are not downloadable, are neither streamed nor
        // downloaded from here, so the tap does nothing.
        if (item.isCacheDisabled() || !item.isDownloadable()) {
            return;
        }

        if (this.audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached copy plays at once. The status reads STREAMING only when the service is already
        // streaming this same file, and PLAYING otherwise.
        if (this.audioCacheService.hasCachedFile(item.uri)) {
            Intent playIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", this.trackIndex);
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekPosition);
            this.audioCacheService.setProgress(item.uri, seekPosition);
            setStatus((this.audioService != null)
                    && this.audioService.getCurrentItem() != null && isCurrentFile(this.audioService.getCurrentItem().uri)
                    && this.audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING);
            startAudioService(playIntent);
            return;
        }

        // In STREAM mode the status is STREAMING unless the service is already playing a cached
        // copy of this file, in which case it is PLAYING.
        if (mode == PlayerType.STREAM) {
            Intent playIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", this.trackIndex);
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev603083.app839623.extra.SEEK_TO", seekPosition);
            this.audioCacheService.setProgress(item.uri, seekPosition);
            setStatus((this.audioService != null)
                    && this.audioService.getCurrentItem() != null && isCurrentFile(this.audioService.getCurrentItem().uri)
                    && this.audioService.isPlayingCachedFile()
                    ? CacheItem.CacheState.PLAYING
                    : CacheItem.CacheState.STREAMING);
            startAudioService(playIntent);
            return;
        }

        // Any other mode downloads first. The pending play intent from Podcast39963 is handed to
        // the cache, which lets the download start playback when it completes. Queued,
        // downloading, downloaded or playing items are skipped by canDownload.
        if (canDownload(item.uri)) {
            String fileName = item.uri;
            // An empty uri is skipped without any message. A read-only external storage gets its
            // own toast, separate from a refused download.
            if ((fileName != null) && (fileName.length() > 0)) {
                if (StorageUtils.isExternalStorageWritable()) {
                    this.audioCacheService.setProgress(item.uri, getSeekPosition());
                    if (!this.audioCacheService.downloadWithIntent(fileName, false, true, Podcast39963.pendingPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.nextCode()))) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A download can start unless the cache is unbound or the file is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. NONE, CANCELLED and ERROR all allow a new download.
     */
    private boolean canDownload(String fileName) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(fileName);
        return (status != CacheItem.CacheState.QUEUED) &&
                (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) &&
                (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Leaves everything unchanged when the playlist has no item at the index; trackIndex is only
     * updated once an item is found. It then fills the text views, reads cache status, restores
     * the saved position, sets the duration and refreshes menus and play state.
     */
    private void showTrack(int index) {
        String title;
        String formattedTime;

        if (this.playlist == null) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }

        this.trackIndex = index;

        title = item.title;
        String description = item.description;
        String dateText = "";

        // A date that DateParser can read becomes relative text against the current time, with
        // minute resolution and abbreviated units. One it cannot read is shown as the raw string.
        // No date hides the date view.
        if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
            Date parsed = DateParser.parse(item.pubDate);
            Date now = new Date();

            if (parsed != null) {
                dateText = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.pubDate;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if ((this.trackIndex == -1) || (this.playlist == null)) {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        } else {
            // The position is 1-based: index 2 in a playlist of 10 gives the arguments 3 and 10
            // for the x_of_y string.
            formattedTime = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
            if (trackText != null) {
                trackText.setText(formattedTime);
                trackText.setVisibility(View.VISIBLE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if ((dateText != null) && (dateText.length() > 0)) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView contentText = (TextView) findViewById(R.id.description_text);
        if (contentText != null) {
            String content = description;
            // A null description falls back to the no_description string. An empty one is shown as
            // is.
            if (content == null) {
                content = getString(R.string.no_description);
            }
            contentText.setText(content);
        }

        TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        // The artist heading, divider line and text are shown or hidden together, so a missing
        // artist leaves no empty heading behind.
        String artistValue = item.artist;
        if ((artistValue != null) && (artistValue.length() > 0)) {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistValue);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // The cache status is applied before the progress bar is hidden, and the progress bar
        // stays visible only while the file is DOWNLOADING, so a new download keeps its bar.
        updateCacheStatus(item.uri);

        CacheItem.CacheState status = getCacheStatus(item.uri);
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Loads the saved position first; syncWithService may then replace it with the live
        // position when this track is loaded in the service.
        restoreProgress(item.uri);

        // The seek bar maximum is the item duration multiplied by 1000. A duration of 0 or less
        // leaves both the total time and the maximum as they were.
        if (item.duration > 0) {
            formattedTime = TimeFormatter.formatDuration(item.duration);
            setTotalTime(formattedTime);
            if (getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppColorResolver.resolve(this, this.contentId)).append(")");
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlaylistActive() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * True only while the cache reports DOWNLOADING for the file; QUEUED does not count.
     */
    private boolean isDownloading(String fileName) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Uses the playlist's own current index rather than the service's track index, so it can hold
     * even while the service is unbound.
     */
    private boolean isCurrentTrack() {
        return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
    }

    /**
     * True for both QUEUED and DOWNLOADING, the two states in which a cancel entry is offered.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(fileName);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Despite its name this tests only that the service holds the same playlist and is on the
     * shown track, whatever its play state; callers check isPlaying separately.
     */
    private boolean isCurrentTrackPlaying() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex);
    }

    /**
     * A null or empty name never matches, so a broadcast without a file name is ignored even when
     * getCurrentFile also returns an empty string.
     */
    private boolean isCurrentFile(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return false;
        }
        return fileName.equals(getCurrentFile());
    }

    /**
     * Unlike resolveStatus there is no fallback: an unbound cache yields NONE.
     */
    private CacheItem.CacheState getCacheStatus(String fileName) {
        return this.audioCacheService != null
                ? this.audioCacheService.getStatus(fileName)
                : CacheItem.CacheState.NONE;
    }

    /**
     * Only pauses when the service holds this playlist and is on the shown track. The cache is
     * marked PAUSED before the PAUSE action is sent, so the paused state is recorded even if the
     * screen stops soon after.
     */
    private void pausePlayback() {
        if ((this.audioService == null) || (this.playlist == null)) {
            return;
        }
        boolean isCurrentTrackPlaying = (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex);
        if (!isCurrentTrackPlaying) {
            return;
        }
        if (this.audioCacheService != null) {
            this.audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }
        Intent serviceIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(serviceIntent);
    }

    /**
     * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null
                ? this.seekBar.getProgress()
                : 0;
    }

    /**
     * Writes free text, such as buffering or download progress, where setStatus would write a
     * state's display text.
     */
    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Receivers
     * compare broadcast uris against this value.
     */
    private String getCurrentFile() {
        String fileName = "";
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                fileName = item.uri;
            }
        }
        return fileName;
    }

    /**
     * Leaves the status text untouched while the cache is unbound.
     */
    private void updateCacheStatus(String fileName) {
        if (this.audioCacheService != null) {
            setStatus(this.audioCacheService.getStatus(fileName));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive saved position is applied. A saved 0, or nothing saved, leaves the bar and
     * current time as they were.
     */
    private void restoreProgress(String fileName) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    this.seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatPosition(progress));
                }
            }
        }
    }

    /**
     * The go-to-current-track entry is shown when the service is bound, an episode is shown, the
     * playlist is the service's, and that playlist's current index differs from the one shown. The
     * menu is invalidated only when the visibility actually flips, which avoids needless rebuilds.
     */
    private void updateGotoTrackItem() {
        if (this.goToTrackItem != null) {
            boolean prevVisible = this.goToTrackItem.isVisible();
            boolean makeVisible = (this.audioService != null) && (this.trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());
            if (prevVisible != makeVisible) {
                this.goToTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The view is looked up once and kept for later calls.
     */
    private void setTotalTime(String timeString) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(timeString);
        }
    }

    /**
     * Keeps the download, cancel and delete entries in step with the cache between menu rebuilds,
     * and invalidates the menu only if at least one of them changed. For example, a downloadable
     * uncached item in NONE shows download and hides cancel; once it is DOWNLOADING, download
     * hides and cancel shows.
     */
    private void updateMenuItems() {
        boolean prev;
        boolean request;
        String uri;
        boolean invalidate = false;

        AudioCacheService cache = this.audioCacheService;
        if ((cache != null) && (this.playlist != null)) {
            uri = getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // Download and cancel require a downloadable item with no cached copy; delete a cached copy.
            boolean showDownload = (item != null)
                    && (item.isDownloadable())
                    && (!cache.hasCachedFile(uri));

            if (this.downloadItem != null) {
                prev = this.downloadItem.isVisible();
                request = showDownload && canDownload(uri);
                if (prev != request) {
                    this.downloadItem.setVisible(request);
                    invalidate = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                prev = this.cancelDownloadItem.isVisible();
                request = showDownload && isQueuedOrDownloading(uri);
                if (prev != request) {
                    this.cancelDownloadItem.setVisible(request);
                    invalidate = true;
                }
            }

            // Delete depends only on whether a cached copy exists, not on whether the item is
            // downloadable.
            if (this.deleteItem != null) {
                prev = this.deleteItem.isVisible();
                request = cache.hasCachedFile(getCurrentFile());
                if (prev != request) {
                    this.deleteItem.setVisible(request);
                    invalidate = true;
                }
            }
        } else {
            // With no cache or no playlist there is nothing to download or delete, so all three
            // entries are hidden.
            if (this.downloadItem != null) {
                if (this.downloadItem.isVisible()) {
                    this.downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                if (this.cancelDownloadItem.isVisible()) {
                    this.cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (this.deleteItem != null) {
                if (this.deleteItem.isVisible()) {
                    this.deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The view found here is also the one the blink runnable and showCurrentTime act on, so
     * blinking has no effect until a time has been set.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Brings the buttons, seek bar, time and status into line with the service's current player
     * state. Playing and Stopped take the cache's state when it is not NONE; Paused always shows
     * PAUSED. Preparing shows buffering only for a downloadable item with no cached copy.
     */
    private void syncWithService() {
        if (this.audioService == null) {
            return;
        }

        // The buttons follow isPlaying even when the service is playing a different playlist.
        updatePlayPauseButtons(this.audioService.isPlaying());

        AudioService.PlayerState state = this.audioService.getPlayerState();

        if (state == AudioService.PlayerState.Playing) {
            refreshSeekBar();
            showCurrentTime();
            setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlayerState.Paused) {
            blinkCurrentTime();
            setStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlayerState.Stopped) {
            resetSeekBar();
            showCurrentTime();
            setStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlayerState.Preparing) {
            showCurrentTime();
            if (this.playlist == null) {
                return;
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item == null) {
                return;
            }
            boolean showBuff = item.isDownloadable();
            boolean isCached = (this.audioCacheService != null)
                    && (this.audioCacheService.hasCachedFile(item.uri));
            if ((showBuff) && (!isCached)) {
                setStatusMessage(getString(R.string.buffering));
            }
        }
    }

    /**
     * Also finds the bar if its field was cleared. The time text is set to 0:00 even when no bar
     * is found.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again. When the service has media loaded on this track, it takes the
     * service's duration and position and, while playing, schedules progressUpdater one second
     * later. Otherwise it shows the position saved in the cache. The seek listener is reinstalled
     * on every call.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }

        boolean isPlaylistActive = (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
        boolean isCurrentTrack = (isPlaylistActive) && (this.audioService.currentTrackIndex == this.trackIndex);

        // The live branch needs media loaded and the service on this playlist and track; in every
        // other case the cache's saved position is used instead.
        if ((this.audioService.isMediaLoaded()) && (isCurrentTrack)) {
            this.seekBar.setMax(this.audioService.getDuration());
            int currentPosition = this.audioService.getCurrentPosition();

            if (currentPosition > 0) {
                this.seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatPosition(currentPosition));
            } else {
                this.seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = this.audioService.getDuration();
            // A duration of 0 or less shows 0:00 rather than a formatted zero.
            setTotalTime(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");

            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            AudioItem item = null;
            if (this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            }
            if ((this.audioCacheService != null) && (item != null)) {
                int progress = this.audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    this.seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatPosition(progress));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                this.seekBar.setProgress(0);
            }
        }

        // Reacts only to user drags. The service seeks only when this episode is its current
        // track, but the new position is always saved in the cache, so a later play starts from
        // there through getSeekPosition.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (Podcast39963_Episode.this.audioService != null)) {
                    boolean isPlaylistActive = (Podcast39963_Episode.this.playlist != null) && (Podcast39963_Episode.this.playlist.isSameAs(Podcast39963_Episode.this.audioService.getPlaylist()));
                    boolean isCurrentTrack = (isPlaylistActive) && (Podcast39963_Episode.this.audioService.currentTrackIndex == Podcast39963_Episode.this.trackIndex);

                    if (isCurrentTrack) {
                        Podcast39963_Episode.this.audioService.seekTo(progress);
                    }

                    Podcast39963_Episode.this.setCurrentTime(TimeFormatter.formatPosition(progress));

                    if (Podcast39963_Episode.this.audioCacheService != null) {
                        Podcast39963_Episode.this.audioCacheService.setProgress(Podcast39963_Episode.this.getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause shows only when the service is playing and on this track; any other state shows
        // play.
        updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Has no effect before the blink handler exists or if the view was never found.
     */
    private void blinkCurrentTime() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Stops the blinking and forces the time visible, so a paused blink cannot leave it hidden
     * after playback resumes or stops. Both the handler and the time view must already exist.
     */
    private void showCurrentTime() {
        if ((this.blinkHandler == null) || (this.currentTimeText == null)) {
            return;
        }
        this.blinkHandler.stop();
        this.currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the audio service's STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
     * broadcasts. NOW_PLAYING_TEXT_CHANGED is registered but matches none of the branches, so it
     * is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev603083.app839623.extra.CURRENT_ITEM");

                // A state change counts for this screen only with player type 2, a non-null item
                // in the broadcast, the playlist's current index equal to the shown one, and that
                // item matching the playlist's current item.
                boolean isCurrentTrack = (playerType == 2) && (Podcast39963_Episode.this.playlist != null) && (currentItem != null) && (Podcast39963_Episode.this.playlist.getCurrentIndex() == Podcast39963_Episode.this.trackIndex) && (currentItem.isSameAs(Podcast39963_Episode.this.playlist.getCurrentItem()));

                if (isCurrentTrack) {
                    // The STATE extra must be the name of a PlayerState constant; Enum.valueOf
                    // throws for a null or unknown name.
                    Podcast39963_Episode.this.updatePlayPauseButtons(AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing);

                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
                        Podcast39963_Episode.this.refreshSeekBar();
                        Podcast39963_Episode.this.showCurrentTime();
                        Podcast39963_Episode.this.setStatus(Podcast39963_Episode.this.resolveStatus(Podcast39963_Episode.this.getCurrentFile(), CacheItem.CacheState.PLAYING));
                        Podcast39963_Episode.this.updateGotoTrackItem();
                    } else if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Paused) {
                        Podcast39963_Episode.this.blinkCurrentTime();
                        Podcast39963_Episode.this.setStatus(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Stopped) {
                        Podcast39963_Episode.this.resetSeekBar();
                        Podcast39963_Episode.this.showCurrentTime();
                        Podcast39963_Episode.this.setStatus(Podcast39963_Episode.this.resolveStatus(Podcast39963_Episode.this.getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Preparing) {
                        Podcast39963_Episode.this.showCurrentTime();
                        if (Podcast39963_Episode.this.playlist == null) {
                            return;
                        }
                        AudioItem item = Podcast39963_Episode.this.playlist.getItem(Podcast39963_Episode.this.trackIndex);
                        if (item == null) {
                            return;
                        }
                        boolean showBuff = item.isDownloadable();
                        boolean isCached = (Podcast39963_Episode.this.audioCacheService != null)
                                && (Podcast39963_Episode.this.audioCacheService.hasCachedFile(item.uri));
                        if ((showBuff) && (!isCached)) {
                            Podcast39963_Episode.this.setStatusMessage(Podcast39963_Episode.this.getString(R.string.buffering));
                        }
                    }
                } else {
                    Podcast39963_Episode.this.resetSeekBar();
                    Podcast39963_Episode.this.updatePlayPauseButtons(false);
                    Podcast39963_Episode.this.showCurrentTime();
                }
            } else if ("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file. The bar, time text and saved
                // cache position move together, so a later play resumes from here.
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILE");
                if (Podcast39963_Episode.this.isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.SEEK_POSITION", 0);
                    if (Podcast39963_Episode.this.getSeekBar() != null) {
                        Podcast39963_Episode.this.seekBar.setProgress(position);
                        Podcast39963_Episode.this.setCurrentTime(TimeFormatter.formatPosition(position));
                    }
                    if (Podcast39963_Episode.this.audioCacheService != null) {
                        Podcast39963_Episode.this.audioCacheService.setProgress(fileName, position);
                    }
                }
            } else if (!"com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED".equals(action)) {
                    // Shows the service's new track whenever it differs; a missing extra gives -1,
                    // and if the playlist has no item for it, showTrack leaves the screen
                    // unchanged.
                    int nextIndex = intent.getIntExtra("com.mivorio.dev603083.app839623.extra.TRACK_INDEX", -1);
                    if (nextIndex != Podcast39963_Episode.this.trackIndex) {
                        Podcast39963_Episode.this.showTrack(nextIndex);
                    }
                } else if ("com.mivorio.dev603083.app839623.broadcast.ERROR".equals(action)) {
                    // An error is shown only while the service is bound, so a stray broadcast
                    // after a disconnect does not overwrite the status.
                    if (Podcast39963_Episode.this.audioService == null) {
                        return;
                    }
                    Podcast39963_Episode.this.setStatus(CacheItem.CacheState.ERROR);
                }
            }

        }
    }

    /**
     * Handles the cache service's broadcasts. Every branch except LOADED acts only when the
     * broadcast's uri is the file shown, and each branch returns once its action has matched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILENAME");
                if (fileName != null) {
                    // These are the two cache files named in onStart and in the cache connection,
                    // so loading either of them refreshes the download menu entries.
                    if ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast39963_cache.dat"))) {
                        Podcast39963_Episode.this.updateMenuItems();
                    }
                }
                return;
            }

            // Only the menu entries change here; the progress text and bar are driven by the
            // FileDownloader PROGRESS broadcast.
            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(Podcast39963_Episode.this.getCurrentFile())) {
                        Podcast39963_Episode.this.updateMenuItems();
                    }
                }
                return;
            }

            // A finished download and a file already in the cache are handled the same way: the
            // progress bar is hidden, the menus refresh and the status reads DOWNLOADED.
            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) {
                    return;
                }
                if (uri.equals(Podcast39963_Episode.this.getCurrentFile())) {
                    Podcast39963_Episode.this.hideDownloadProgress();
                    Podcast39963_Episode.this.updateMenuItems();
                    Podcast39963_Episode.this.setStatus(CacheItem.CacheState.DOWNLOADED);

                    // After a download finishes, the service's current position is stored together
                    // with DOWNLOADED, so later playback from the local file resumes at the same
                    // point. Without a bound service on this episode only the status changes.
                    if (Podcast39963_Episode.this.audioCacheService != null && Podcast39963_Episode.this.playlist != null) {
                        // -1 marks that there is no live position. A position is read only when
                        // the service is on this episode's track, in which case it is saved
                        // together with DOWNLOADED.
                        int progress = -1;
                        if (Podcast39963_Episode.this.isCurrentTrackPlaying()) {
                            progress = Podcast39963_Episode.this.audioService.getCurrentPosition();
                        }

                        if (progress != -1) {
                            Podcast39963_Episode.this.audioCacheService.setProgressAndStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            Podcast39963_Episode.this.audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            // Shows the deleted message and a toast at once. After 4500 ms it restores the real
            // status: PLAYING or PAUSED from the service, otherwise the cache's state, and then
            // refreshes the menus.
            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) {
                    return;
                }
                if (uri.equals(Podcast39963_Episode.this.getCurrentFile())) {
                    Podcast39963_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast39963_Episode.this.handler != null) {
                        Podcast39963_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast39963_Episode.this.audioService != null) {
                                    if (Podcast39963_Episode.this.audioService.isPlaying()) {
                                        Podcast39963_Episode.this.setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast39963_Episode.this.audioService.isPaused()) {
                                        Podcast39963_Episode.this.setStatus(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast39963_Episode.this.audioCacheService != null) {
                                        Podcast39963_Episode.this.setStatus(Podcast39963_Episode.this.audioCacheService.getStatus(Podcast39963_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast39963_Episode.this.audioCacheService != null) {
                                    Podcast39963_Episode.this.setStatus(Podcast39963_Episode.this.audioCacheService.getStatus(Podcast39963_Episode.this.getCurrentFile()));
                                }
                                Podcast39963_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast39963_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // A cancelled download shows CANCELLED and refreshes menus, so download becomes
            // available again and cancel is hidden.
            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0)) {
                    return;
                }
                if (uri.equals(Podcast39963_Episode.this.getCurrentFile())) {
                    Podcast39963_Episode.this.setStatus(CacheItem.CacheState.CANCELLED);
                    Podcast39963_Episode.this.updateMenuItems();
                }
                return;
            }

            // A non-empty error message from the cache is shown inside the error_message string;
            // without one, the generic ERROR state text is used.
            if ("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (uri.equals(Podcast39963_Episode.this.getCurrentFile())) {
                        String errMsg = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");
                        if ((errMsg != null) && (errMsg.length() > 0)) {
                            Podcast39963_Episode.this.setStatusMessage(context.getString(R.string.error_message, errMsg));
                        } else {
                            Podcast39963_Episode.this.setStatus(CacheItem.CacheState.ERROR);
                        }
                        Podcast39963_Episode.this.updateMenuItems();
                    }
                }
                return;
            }

            // Any other unknown action is ignored.
            if (!"com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                return;
            }

            // The STATUS extra must be the name of a CacheState constant; Enum.valueOf throws for
            // an unknown one. A null STATUS leaves the screen unchanged.
            String mediaFile = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FILE");
            if ((mediaFile == null) || (mediaFile.length() <= 0)) {
                return;
            }
            if (mediaFile.equals(Podcast39963_Episode.this.getCurrentFile())) {
                String statusName = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.STATUS");
                if (statusName != null) {
                    CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                    Podcast39963_Episode.this.setStatus(status);
                    Podcast39963_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles the downloader's PROGRESS, CANCELLED and ERROR broadcasts for the shown file.
     * DOWNLOADED is registered too, but it matches neither branch inside the non-PROGRESS block,
     * so it falls through to the return without effect.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS".equals(action)) {
                if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                    if ((uri != null) && (uri.length() > 0)) {
                        if (uri.equals(Podcast39963_Episode.this.getCurrentFile())) {
                            Podcast39963_Episode.this.setStatus(CacheItem.CacheState.CANCELLED);
                            Podcast39963_Episode.this.hideDownloadProgress();
                            Podcast39963_Episode.this.updateMenuItems();
                        }
                    }
                } else if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
                    if ((uri != null) && (uri.length() > 0)) {
                        if (uri.equals(Podcast39963_Episode.this.getCurrentFile())) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE");
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                Podcast39963_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                            } else {
                                Podcast39963_Episode.this.setStatus(CacheItem.CacheState.ERROR);
                            }
                            Podcast39963_Episode.this.hideDownloadProgress();
                            Podcast39963_Episode.this.updateMenuItems();
                        }
                    }
                }
                return;
            }

            String uri = intent.getStringExtra("com.mivorio.dev603083.app839623.extra.FROM_URI");
            if ((uri != null) && (uri.length() > 0)) {
                if (uri.equals(Podcast39963_Episode.this.getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app839623.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app839623.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows both byte counts and the bar uses values
                    // from scaleProgress for progress and maximum. The bar hides once progress
                    // reaches the total. With an unknown total only the downloaded byte count is
                    // shown.
                    if (totalBytes > 0L) {
                        Podcast39963_Episode.this.setStatusMessage(TimeFormatter.formatTransferProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int kbProgress = TimeFormatter.scaleProgress(progressBytes);
                        int totalKb = TimeFormatter.scaleProgress(totalBytes);

                        if (Podcast39963_Episode.this.downloadProgress == null) {
                            Podcast39963_Episode.this.downloadProgress = (ProgressBar) Podcast39963_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast39963_Episode.this.downloadProgress != null) {
                            Podcast39963_Episode.this.downloadProgress.setMax(totalKb);
                            Podcast39963_Episode.this.downloadProgress.setProgress(kbProgress);
                            Podcast39963_Episode.this.downloadProgress.setVisibility(kbProgress < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        Podcast39963_Episode.this.setStatusMessage(TimeFormatter.formatTransfer(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The menus refresh on every progress tick, but updateMenuItems invalidates
                    // only when an entry's visibility changes.
                    Podcast39963_Episode.this.updateMenuItems();
                }
            }
        }
    }


    /**
     * finish is called first, so the screen closes even if the base class's back handling would do
     * something else.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * These ids are the ones added in onCreateContextMenu: 14 stream, 15 play in the preferred
     * mode, 16 pause, 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel download,
     * and 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 14:
                playWithMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playWithMode(this.playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent only when the service holds this playlist, so it cannot stop a
            // different podcast's playback.
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item. The bar is reset only when the service is on the shown track.
            case 18:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if ((this.audioCacheService != null) && (this.playlist != null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 11:
                if (this.playlist == null) {
                    return true;
                }
                AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if (audioItem == null) {
                    return true;
                }
                // Each download-and-play request takes a new request code from RequestCodes for
                // its pending intent. Without a bound cache, the DOWNLOAD action carries AUTOPLAY
                // and that pending intent so the started service can play when the download is
                // done.
                int requestCode = RequestCodes.nextCode();
                PendingIntent autoPlayIntent = Podcast39963.pendingPlayIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadWithIntent(getCurrentFile(), false, true, autoPlayIntent);
                } else {
                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    // A plain download either calls the bound cache or sends the DOWNLOAD action
                    // with AUTOPLAY false.
                    this.audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    // Cancel needs the bound cache; without one the selection is consumed and
                    // nothing happens.
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    // Delete goes to the bound cache, or otherwise to a DELETE action started on
                    // the cache service.
                    this.audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The controls stub is inflated before play and pause are looked up, because those views come
     * from episode_controls. An inflated id of View.NO_ID keeps the root id of that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything registers receivers; onStart relies on it being set.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39963_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and their container all get context menus, so a long press on any of them
        // opens the same menu built in onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }

        // -1 is the unresolved marker, so an id set before onCreate is kept.
        if (this.contentId == -1) {
            this.contentId = AppColorResolver.resolveContentId(this, "com.mivorio.dev603083.app839623.Podcast39963");
        }

        // A recreated screen restores its episode index from the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if ((this.playlist != null) && (this.trackIndex != -1)) {
                showTrack(this.trackIndex);
            }
        }

        // When an episode index has not been set yet, the TRACK_INDEX extra of the launching
        // intent picks it, using the shared playlist.
        if ((this.playlist != null) && (this.trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast39963_PlaylistManager.getSharedPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks for a tint derived from the toolbar theme; onToolbarSwatchReady may replace it
        // later.
        applyToolbarTint(-1);
    }

    /**
     * Without a bound cache or a playlist the menu keeps only its header. When the item cannot be
     * downloaded or is already cached, it offers play, pause and stop; otherwise it offers the
     * download, cancel, stream, pause and stop entries. Rewind and delete are then added by their
     * own checks.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((this.audioCacheService == null) || (this.playlist == null)) {
            return;
        }

        AudioItem item = this.playlist.getItem(this.trackIndex);
        if ((item == null) || (!item.isDownloadable()) || (this.audioCacheService.hasCachedFile(getCurrentFile()))) {
            if (this.audioService == null) {
                boolean isCurrentTrack = isCurrentTrackPlaying();
                boolean audioPlaying = this.audioService != null && this.audioService.isPlaying();
                // Play is offered unless the service is both on this track and playing.
                boolean shouldShowPlay = (!isCurrentTrack) || (!audioPlaying);
                if (shouldShowPlay) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                boolean isCurrentTrack = isCurrentTrackPlaying();
                boolean audioPlaying = this.audioService != null && this.audioService.isPlaying();
                boolean shouldShowPlay = (!isCurrentTrack) || (!audioPlaying);
                if (shouldShowPlay) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                isCurrentTrack = isCurrentTrackPlaying();
                audioPlaying = this.audioService != null && this.audioService.isPlaying();
                boolean shouldShowPause = isCurrentTrack && audioPlaying;
                if (shouldShowPause) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                isCurrentTrack = isCurrentTrackPlaying();
                // Stop is offered while the service is on this track and either playing or paused.
                audioPlaying = this.audioService != null && (this.audioService.isPlaying() || this.audioService.isPaused());
                boolean shouldShowStop = isCurrentTrack && audioPlaying;
                if (shouldShowStop) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download and download-and-play come as a pair, and only when downloads are allowed
            // and canDownload accepts the file's state.
            if (downloadsAllowed) {
                if (canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState cacheState = getCacheStatus(getCurrentFile());
            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean shouldShowStreaming = (cacheState != CacheItem.CacheState.STREAMING)
                    && (cacheState != CacheItem.CacheState.DOWNLOADING)
                    && (cacheState != CacheItem.CacheState.DOWNLOADED)
                    && (cacheState != CacheItem.CacheState.PLAYING)
                    && (cacheState != CacheItem.CacheState.PAUSED);
            if (shouldShowStreaming) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            boolean isCurrentTrackPlaying = isCurrentTrackPlaying();
            boolean audioPlaying = this.audioService != null && this.audioService.isPlaying();
            boolean shouldShowPause = isCurrentTrackPlaying && audioPlaying;
            if (shouldShowPause) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            isCurrentTrackPlaying = isCurrentTrackPlaying();
            audioPlaying = this.audioService != null && (this.audioService.isPlaying() || this.audioService.isPaused());
            boolean shouldShowStop = isCurrentTrackPlaying && audioPlaying;
            if (shouldShowStop) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Uses the field without a lookup, so after onStop cleared it rewind is not offered until
        // the bar is found again.
        boolean hasPosition = (this.seekBar != null) && (this.seekBar.getProgress() > 0);
        if (hasPosition) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears in both branches whenever a cached copy exists.
        if (this.audioCacheService.hasCachedFile(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the go-to, download, cancel and delete entries for later visibility
     * updates. Share is either pinned to the action bar with its icon or removed entirely,
     * depending on showShareItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.goToTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adopts the shared playlist when one exists. A TRACK_INDEX of -1 or a missing extra keeps the
     * episode already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist sharedPlaylist = Podcast39963_PlaylistManager.getSharedPlaylist();
            if (sharedPlaylist != null) {
                this.playlist = sharedPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Same paths as context id 12: the bound cache, or a DOWNLOAD action with AUTOPLAY
            // false.
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app839623.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current track. When the current index is -1 or there is no
            // playlist, a toast explains why nothing changed.
            case R.id.goto_current_track:
                int messageId;
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            // The shared text is the title, then artist, album and date in parentheses, then a
            // space and the uri. For example, title "Ep 5", artist "Ann", no album and a readable
            // date give "Ep 5 (Ann, <formatted date>) <uri>". A date alone that cannot be parsed
            // gives "Ep 5 () <uri>".
            case R.id.share:
                String trackTitle = "";
                String text = getTitle().toString();
                // Without a playlist the activity title is shared. With a playlist but no item,
                // the text becomes empty. Either way it is wrapped in the listening_to string.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.pubDate;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);

                        if ((hasArtist) || (hasAlbum) || (hasDate)) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }
                        title = title + " ";
                        title = title + audioItem.uri;
                        trackTitle = title;
                    }
                    text = trackTitle;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(shareIntent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Stop and rewind behave exactly like context ids 17 and 18.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev603083.app839623.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if ((this.audioCacheService != null) && (this.playlist != null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Go-to is shown when the playlist is the service's, its current index is not -1, and it
     * differs from the shown index. Download entries are hidden when downloads are disallowed, the
     * cache is unbound or there is no playlist; otherwise they follow the same rules as
     * updateMenuItems.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String fileName;

        if (this.goToTrackItem != null) {
            if ((this.playlist == null) || (this.audioService == null)) {
                this.goToTrackItem.setVisible(false);
            } else {
                boolean correctPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int playingTrack = this.playlist.getCurrentIndex();
                boolean enable = (correctPlaylist) && (playingTrack != -1) && (playingTrack != this.trackIndex);
                this.goToTrackItem.setVisible(enable);
            }
        }

        AudioCacheService cacheService = this.audioCacheService;
        if ((!downloadsAllowed) || (cacheService == null) || (this.playlist == null)) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            fileName = getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean showDownload = (item != null)
                    && (item.isDownloadable())
                    && (!cacheService.hasCachedFile(fileName));

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(showDownload && canDownload(fileName));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(fileName));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(cacheService.hasCachedFile(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The key "Track" must match the one read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Order matters. The playlist and episode are set first, the play mode is read, both services
     * are bound, receivers are registered, and finally the seek bar is refreshed. Receivers are
     * only created when their field is null, and onStop nulls them, so each start registers
     * exactly one of each.
     */
    @Override
    public void onStart() {
        super.onStart();

        Playlist playlist = this.playlist;
        if (playlist == null) {
            playlist = Podcast39963_PlaylistManager.getSharedPlaylist();
            this.playlist = playlist;
        }

        if (playlist != null) {
            // An index kept from before a stop wins over the launching intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((!this.audioServiceBound) && (!this.audioServiceBinding)) {
            this.audioServiceBinding = true;
            // The audio service is bound with a START action but not started. It is started only
            // when something is played, through startAudioService.
            Intent intent = new Intent("com.mivorio.dev603083.app839623.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app839623.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it survives unbinding in onStop. When it
        // is already bound, the cache file is selected and the older Podcast39963 file merged
        // here, as the connection callback will not run again.
        if ((!this.cacheServiceBound) && (!this.cacheBindPending)) {
            this.cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev603083.app839623.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((this.cacheServiceBound) && (this.audioCacheService != null)) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.mergeAndDelete("Podcast39963_cache.dat");
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app839623.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app839623.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app839623.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app839623.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // If the service is not yet bound this returns early; audioServiceConnection refreshes the
        // bar again once it connects.
        refreshSeekBar();
    }

    /**
     * The cache is asked to save while its reference is still held. Both services are then
     * unbound, including binds still pending, all three receivers are unregistered, and the cached
     * status and seek bar views are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, this.audioCacheService);

        if ((this.audioServiceBound) || (this.audioServiceBinding)) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }

        if ((this.cacheServiceBound) || (this.cacheBindPending)) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheBindPending = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A swatch of -1 means none was found, so the control and header backgrounds keep their
     * colour. The text colour becomes the tint; a textColor of -1 re-derives it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTint(textColor);
    }

    /**
     * Polls the service once a second while it plays. A paused service gets one update and is not
     * rescheduled; any other state stops the loop. The bar updates only for this episode's track,
     * but the loop keeps rescheduling while the service plays any track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast39963_Episode.this.seekBar == null) {
                return;
            }
            if (Podcast39963_Episode.this.audioService == null) {
                return;
            }
            if (!Podcast39963_Episode.this.audioService.isPlaying()) {
                if (!Podcast39963_Episode.this.audioService.isPaused()) {
                    return;
                }
            }

            boolean matchesCurrentPlaylist = false;
            if (Podcast39963_Episode.this.playlist != null) {
                matchesCurrentPlaylist = Podcast39963_Episode.this.playlist.isSameAs(Podcast39963_Episode.this.audioService.getPlaylist());
            }
            boolean matchesCurrentTrack = matchesCurrentPlaylist && (Podcast39963_Episode.this.audioService.currentTrackIndex == Podcast39963_Episode.this.trackIndex);

            if (matchesCurrentTrack) {
                int serviceCurrentPosition = Podcast39963_Episode.this.audioService.getCurrentPosition();
                // A position of 0 or less shows 0:00, the same convention refreshSeekBar uses.
                if (serviceCurrentPosition > 0) {
                    Podcast39963_Episode.this.seekBar.setProgress(serviceCurrentPosition);
                    Podcast39963_Episode.this.setCurrentTime(TimeFormatter.formatPosition(serviceCurrentPosition));
                } else {
                    Podcast39963_Episode.this.seekBar.setProgress(0);
                    Podcast39963_Episode.this.setCurrentTime("0:00");
                }
            }

            if (Podcast39963_Episode.this.audioService.isPlaying()) {
                Podcast39963_Episode.this.seekBar.postDelayed(Podcast39963_Episode.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * The binder is a ServiceBinder whose reference may be cleared. In that case nothing is marked
     * bound and the screen keeps working without the service. Once bound, the service's playlist
     * is reconciled with this screen's playlist before the menu is refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // With its own playlist, the screen adopts the service's instance when both are the same,
        // so current indexes agree. It hands over its playlist when the service's is empty, or is
        // not preparing, playing or paused. Without its own playlist, it adopts the service's
        // playlist only for player type 2 and a matching owner class, and shows that playlist's
        // current track.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast39963_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (Podcast39963_Episode.this.audioService == null) {
                return;
            }

            Podcast39963_Episode.this.audioServiceBound = true;
            // Refreshed before any playlist reconciliation, so the bar may show the service's live
            // position before a playlist swap changes which track counts as current.
            Podcast39963_Episode.this.refreshSeekBar();

            if (Podcast39963_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast39963_Episode.this.audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean isSameAs = Podcast39963_Episode.this.playlist.isSameAs(servicePlaylist);
                    if (isSameAs) {
                        Podcast39963_Episode.this.playlist = servicePlaylist;
                    } else {
                        boolean isStalePlaylist =
                                (servicePlaylist.playerState != AudioService.PlayerState.Preparing)
                                        && (servicePlaylist.playerState != AudioService.PlayerState.Playing)
                                        && (servicePlaylist.playerState != AudioService.PlayerState.Paused);
                        if (isStalePlaylist) {
                            Podcast39963_Episode.this.audioService.setPlaylist(Podcast39963_Episode.this.playlist);
                            Podcast39963_Episode.this.audioService.playerType = 2;
                        }
                    }
                } else {
                    Podcast39963_Episode.this.audioService.setPlaylist(Podcast39963_Episode.this.playlist);
                    Podcast39963_Episode.this.audioService.playerType = 2;
                }

                Podcast39963_Episode.this.supportInvalidateOptionsMenu();

                if (Podcast39963_Episode.this.audioService == null) {
                    return;
                }

                // On connection to a paused service on this track the current time starts
                // blinking, matching what a Paused STATE_CHANGED broadcast would do.
                if (Podcast39963_Episode.this.playlist.getCurrentIndex() == Podcast39963_Episode.this.trackIndex) {
                    if (Podcast39963_Episode.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        AudioItem currentItem = Podcast39963_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            boolean matchesServiceTrack = currentItem.isSameAs(Podcast39963_Episode.this.audioService.getCurrentItem());
                            if (matchesServiceTrack) {
                                Podcast39963_Episode.this.blinkCurrentTime();
                            }
                        }
                    }
                }
                return;
            }

            Playlist playlist = Podcast39963_Episode.this.audioService.getPlaylist();
            if ((playlist == null) || (playlist.size() <= 0)) {
                return;
            }
            if (Podcast39963_Episode.this.audioService.getPlayerType() != 2) {
                return;
            }

            String className = Podcast39963_Episode.this.getClass().getName();
            // The owner matches if it equals this class's full name or if its short owner name is
            // part of it.
            boolean matchesPlaylistClass = (className.equals(playlist.ownerClassName)) || (className.contains(playlist.ownerName));

            if (matchesPlaylistClass) {
                Podcast39963_Episode.this.playlist = playlist;
                Podcast39963_Episode.this.showTrack(Podcast39963_Episode.this.playlist.getCurrentIndex());
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioServiceBinding stays set, so onStart does not
            // bind again until onStop resets it.
            Podcast39963_Episode.this.audioServiceBound = false;
            Podcast39963_Episode.this.audioService = null;
        }
    };

    /**
     * Marks the cache bound even when the binder's reference is empty, so onStop still unbinds it.
     * On a live reference it selects audio_cache.dat and merges the Podcast39963 file before
     * reading any state. It restores the saved position only when the audio service is not already
     * on this track, whose live position refreshSeekBar shows instead.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast39963_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast39963_Episode.this.cacheServiceBound = true;

            if (Podcast39963_Episode.this.audioCacheService == null) {
                return;
            }

            Podcast39963_Episode.this.audioCacheService.selectFile("audio_cache.dat");
            Podcast39963_Episode.this.audioCacheService.mergeAndDelete("Podcast39963_cache.dat");

            if (Podcast39963_Episode.this.playlist == null) {
                return;
            }

            AudioItem item = Podcast39963_Episode.this.playlist.getItem(Podcast39963_Episode.this.trackIndex);
            if (item != null) {
                Podcast39963_Episode.this.updateCacheStatus(item.uri);
                boolean seekBarInitialised = false;

                if (Podcast39963_Episode.this.audioService != null) {
                    boolean playlistMatches = Podcast39963_Episode.this.playlist.isSameAs(Podcast39963_Episode.this.audioService.getPlaylist());
                    if (playlistMatches) {
                        int serviceTrackIndex = Podcast39963_Episode.this.audioService.currentTrackIndex;
                        seekBarInitialised = serviceTrackIndex == Podcast39963_Episode.this.trackIndex;
                    }
                }

                if (!seekBarInitialised) {
                    Podcast39963_Episode.this.restoreProgress(item.uri);
                }
            }

            // Runs even when there is no item, so the download entries reflect the newly bound
            // cache.
            Podcast39963_Episode.this.updateMenuItems();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast39963_Episode.this.cacheServiceBound = false;
            Podcast39963_Episode.this.audioCacheService = null;
        }
    };

    /**
     * The runnable flips currentTimeText between visible and invisible on each run, and does
     * nothing until the view has been found by setCurrentTime.
     */
    public Podcast39963_Episode() {
        this.blinkHandler = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (Podcast39963_Episode.this.currentTimeText == null) {
                    return;
                }

                if (Podcast39963_Episode.this.blinkVisible) {
                    Podcast39963_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast39963_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                Podcast39963_Episode.this.blinkVisible = !Podcast39963_Episode.this.blinkVisible;
            }
        });
    }

    @Override
    protected void setContentView() {
        // Inflates the episode layout, which holds the music_controls stub that onCreate expands.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key "material".
        return parentReachability.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
