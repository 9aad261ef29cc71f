/*
 * Keeps a map of audio items keyed by URI for the cache file in use, holding each item's state,
 * playback position, file name and retained flag. It runs four helper services (downloader,
 * loader, saver, updater) by starting them with intents, and their local broadcasts come back to
 * the four inner receivers. Every state change stamps lastChangeTime through statusCallback, so
 * saveIfChanged writes only after a change. The static caches registry holds maps by file name,
 * and startSaver registers a map before its saver starts. Foreground mode is counted:
 * downloadStarted increments, and downloadFinished decrements, then at zero saves and leaves the
 * foreground.
 */
package com.mivorio.dev603083.app839623;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles the saver's three outcomes. Only a broadcast naming the file in savingFile is acted
     * on. Each such outcome clears savingFile, so the same file can be saved again, and then
     * starts the load held in pendingFileName when that is non-empty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save named in savingFile is acknowledged. lastSaveTime moves only on
                // SAVED, so after a cancel or error hasChangedSinceSave stays true and the next
                // saveIfChanged tries again. It takes the time the save started, so a change made
                // while the saver was writing still counts as unsaved.
                if(fn != null && fn.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fn);
                    savingFile = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save clears savingFile like SAVED does, but it sends
                // BROADCAST_CANCELLED and leaves lastSaveTime alone, so hasChangedSinceSave is
                // unchanged.
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if(fn != null && fn.equals(savingFile)) {
                    broadcastCancelled(fn);
                    savingFile = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if(fn != null && fn.equals(savingFile)) {
                    // broadcastError carries an empty EXTRA_FILE, so listeners are not told which
                    // file failed to save.
                    broadcastError();
                    savingFile = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the loader's outcomes along two routes. A broadcast flagged EXTRA_MERGE_AND_DELETE
     * belongs to mergeAndDelete, which never sets loadingFile. Any other broadcast belongs to
     * loadFile and is matched against loadingFile or currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if(fn != null && fn.length() > 0) {
                    if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // mergeCache returns false for the current file or when no map is
                        // registered under fn. In that case nothing changes and no LOADED
                        // broadcast goes out.
                        if(mergeCache(fn)) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    } else if(fn.equals(currentFileName)) {
                        // With merge true, setCurrentFile folds the entries of the map in use into
                        // the map registered for fn (when the two are different objects) and makes
                        // that map current.
                        setCurrentFile(fn, true);
                        if(fn.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fn);
                        loadingFile = "";
                    }
                }
            } else if("com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if(fn != null && fn.equals(loadingFile)) {
                    broadcastCancelled(fn);
                    loadingFile = "";
                }
            } else if("com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that is missing is flagged so mergeAndDelete never asks for it again.
                // A missing normal load ends loadingFile with an error broadcast.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fn);
                } else if(fn != null && fn.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if("com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without marking the file, so a later
                // mergeAndDelete may ask for it again. Only FILE_NOT_FOUND marks it.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && fn != null && fn.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Handles download progress and outcomes. isCurrent compares the broadcast's
     * EXTRA_AUDIO_CACHE_FILENAME, which downloadWithIntent sets to the file current when the
     * download started, with currentFileName. A download for another file still updates the
     * current map when that map tracks its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // A DOWNLOADING broadcast for another cache file whose URI the current map
                    // does not track is ignored entirely.
                    if (!isCurrent && !cache.contains(uri)) {
                        return;
                    }
                    String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // The URI becomes pending here even when this instance did not start the
                    // download. The later outcome then calls downloadFinished, whose counter is
                    // clamped at zero.
                    addPending(uri);
                    broadcastDownloading(uri, fileName);
                }
            }
            if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadedUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    if (isCurrent || cache.contains(downloadedUri)) {
                        String downloadedTo = intent.getStringExtra(EXTRA_TO_PATH);
                        // mark download complete
                        cache.setCached(downloadedUri, true);
                        cache.setState(downloadedUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent fires before any broadcast goes out. If it
                        // was cancelled, the exception is swallowed and handling continues.
                        if (intent.getBooleanExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {/* ignored */}
                            }
                        }
                        // activePending is read before removePending, because afterwards
                        // isPending(downloadedUri) would always be false.
                        boolean activePending = isCurrent || isPending(downloadedUri);
                        removePending(downloadedUri);
                        broadcastDownloaded(downloadedUri, downloadedTo);
                        if (activePending) {
                            downloadFinished();
                        }
                    }
                    // A download recorded for another cache file is handed to AudioCacheUpdater so
                    // that file records the result as well. When the current map also tracks the
                    // URI, both this block and the one above run.
                    if (!isCurrent) {
                        String downloadedTo = intent.getStringExtra(EXTRA_TO_PATH);
                        requestUpdate(audioCacheFileName, downloadedUri, downloadedTo, intent);
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // Both byte counts default to 0 when the extras are missing and are cast to
                    // int for setProgress.
                    long bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // fileNameOf keeps only the last path segment, so "dir/song.mp3" is shown as
                    // "song.mp3".
                    final String fileName = path != null ? fileNameOf(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // The same id as startForeground is used, so each update replaces the
                    // foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // A cancel is rebroadcast with EXTRA_FROM_URI, not EXTRA_FILENAME. That is how
                    // listeners tell it apart from a cancelled load or save.
                    cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    broadcastDownloadCancelled(uri);
                    if (isCurrent || isPending(uri)) {
                        removePending(uri);
                        downloadFinished();
                    }
                }
            } else if ("com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    // The item moves to ERROR before the error broadcast, so listeners reading the
                    // state see the failure.
                    cache.setState(uri, CacheItem.CacheState.ERROR);
                    // When the downloader supplies a message, it travels in EXTRA_ERROR_MESSAGE
                    // with the URI in EXTRA_FROM_URI, as in broadcastErrorFor.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else
                        broadcastError();
                    if (isCurrent || isPending(uri)) {
                        removePending(uri);
                        downloadFinished();
                    }
                }
            }
        }
    }
    /**
     * Handles the outcomes of requestUpdate, keyed by EXTRA_KEY (the URI). A SAVED result always
     * goes out as BROADCAST_DOWNLOADED. Only a key that is still pending also ends one download
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev603083.app839623.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {/* ignored */}
                        }
                    }
                    // A key is still pending here only when the downloader's DOWNLOADED broadcast
                    // skipped removePending, that is, when the URI belonged to another file and
                    // the current map did not track it.
                    if(isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        downloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.mivorio.dev603083.app839623.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        removePending(key);
                        downloadFinished();
                    }
                }
            } else if("com.mivorio.dev603083.app839623.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        removePending(key);
                        downloadFinished();
                    }
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager has to exist before the receivers below register on it and before
        // any broadcast method is called.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, notifications posted with channel id "audio_cache" need this
        // channel. It is created here before getNotificationBuilder uses that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already creates a map, so this replaces it only when it is null or
        // the shared EMPTY_CACHE.
        if(cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attaching statusCallback makes every state change in the map stamp lastChangeTime and
        // send BROADCAST_STATUS_CHANGE.
        cache.statusListener = statusCallback;
        if(downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR");
            // The broadcasts that these filters match need CATEGORY_DEFAULT listed in the filter
            // as well. Each receiver field guards against registering twice, and onDestroy
            // unregisters each one and sets its field to null.
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFile and loadingFile start empty, so no save or load counts as in
                // progress.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev603083.app839623.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev603083.app839623.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev603083.app839623.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no late helper broadcast can change
        // state while the service shuts down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the current map in the static caches before starting the saver, so
        // the map stays reachable there after the field is set to null below.
        saveIfChanged();
        if(cache != null) {
            // The map may outlive this instance in caches, so its listeners are detached to stop
            // callbacks into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        String action;
        String fn;

        action = intent.getAction();
        // ACTION_START and ACTION_SET_ITEM do nothing beyond starting the service.
        if (action.equals(ACTION_START))
        {
            // nothing to do
        }
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            fn = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty file name falls back to currentFileName. If both are empty,
            // startSaver and loadFile return without doing anything.
            if ((fn == null || fn.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fn = currentFileName;
            // With EXTRA_ONLY_IF_CHANGED set, as requestSave sends it, the save runs only when
            // lastChangeTime is later than lastSaveTime.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || hasChangedSinceSave())
                saveToCache(fn);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            fn = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fn == null || fn.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fn = currentFileName;
            loadFile(fn);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadWithIntent(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed while
        // idle.
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again.
        return true;
    }
    //region AudioCacheApi
    @Override
    public final int getProgress(String key) {
        if (cache != null) {
            // Returns -1 once onDestroy has set the map to null.
            return cache.getPosition(key);
        }
        return -1;
    }
    public final void setProgress(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }
    public final void setProgressAndStatus(String key, int position, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setPosition(key, position, state);
        }
    }
    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }
    public final boolean download(String uri, boolean autoplay) {
        // Plain requests never overwrite an existing file and carry no autoplay PendingIntent.
        return downloadWithIntent(uri, false, autoplay, null);
    }
    public final boolean downloadWithIntent(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without starting a second download or raising the
        // counter.
        if (isPending(uri)) {
            return true;
        }
        // Every path after this call either marks the URI pending, so a later downloader or
        // updater outcome calls downloadFinished, or calls downloadFinished directly. That keeps
        // activeDownloads balanced. For a cached file the counter goes from 0 to 1 and straight
        // back to 0.
        downloadStarted(getNotificationBuilder().setContentText("").build());
        if (cache != null && uri != null && uri.length() > 0) {
            // The retained flag alone is not enough: the file must also exist on disk. Otherwise
            // the URI is downloaded again under a newly created file name.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    cache.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    downloadFinished();
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageWritable()) {
                cache.setState(uri, CacheItem.CacheState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // The new file name is stored before getFilePath is called, so EXTRA_TO_PATH
                // points at the new name.
                String fileName = cache.createFileName(uri);
                cache.setFileName(uri, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // This records which cache file was current when the download started.
                // FileDownloaderReceiver compares it with currentFileName to set isCurrent.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
                startService(downloadIntent);
                addPending(uri);
                return true;
            }
        }
        // Reached when there is no map, the URI is empty or null, or external storage cannot be
        // written. The count from downloadStarted is undone and false is returned.
        downloadFinished();
        return false;
    }
    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (cache != null) {
            return cache.getState(key);
        }
        return CacheItem.CacheState.NONE;
    }
    public final String getCachePath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
    public final void setRetained(String key, boolean cached) {
        if (cache != null) {
            // Clearing the flag makes downloadWithIntent download again and makes deleteCachedFile
            // refuse the URI.
            cache.setCached(key, cached);
        }
    }
    final void loadFile(String fileName) {
        // A second request for a file whose load is still running is ignored until a loader
        // outcome clears loadingFile.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            // loadingFile is set before the loader starts, so the loader receiver can match its
            // CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }
    // loads the given cache file to merge it into the current one and delete it afterwards
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                // Files that FILE_NOT_FOUND or mergeCache have marked in preferences are skipped,
                // and so is the current file. The load carries EXTRA_MERGE_AND_DELETE, which
                // routes its result to mergeCache.
                notFound = pref.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // On the first selection there is no file to leave, so merge is true. Entries
                // gathered before any file was chosen are folded into the chosen file's map.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // keep and save the cache of the file being left
                registerCache(currentFileName, cache);
                saveToCache(currentFileName);
            }
            // merge is false because the left file's map was saved on its own. With cache null
            // this only switches the name and loads or reuses the file's map.
            setCurrentFile(fileName, false);
        }
    }
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cache.getState(uri);
            // Only queued or running downloads are cancelled. The downloader's CANCELLED broadcast
            // later clears the pending entry and ends the count.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev603083.app839623.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }
    public final boolean deleteCachedFile(final String uri) {
        // Returns true once the request is accepted, before the deletion has finished. Returns
        // false when there is no map, the URI is empty, storage cannot be written or the URI is
        // not retained.
        if (cache != null && uri != null && uri.length() > 0 && StorageUtils.isExternalStorageWritable() && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                // On success the item is no longer retained and its state returns
                                // to NONE, so a later download starts afresh. On failure the item
                                // is left unchanged and the error message names the path.
                                cache.setCached(uri, false);
                                cache.setState(uri, CacheItem.CacheState.NONE);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // When the file is already gone, the flags are reset at once and no
                    // BROADCAST_DELETED is sent.
                    cache.setCached(uri, false);
                    cache.setState(uri, CacheItem.CacheState.NONE);
                }
            }
            return true;
        }
        return false;
    }
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // With no map, an empty item is returned rather than null.
        return CacheItem.empty();
    }
    public final boolean isTracked(String key) {
        if (cache != null) {
            // Like the other getters here, this returns a neutral value (false or an empty string)
            // once onDestroy has set the map to null.
            return cache.contains(key);
        }
        return false;
    }
    public final boolean hasCachedFile(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }
    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }
    //endregion
    //region Pending download tracking
    private void addPending(final String key)
    {
        // The set is created on first use and set back to null by removePending when it empties,
        // so isPending also checks for null.
        if(pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }
    private void removePending(final String key)
    {
        if(pendingDownloads != null) {
            pendingDownloads.remove(key);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused. downloadStarted changes only its content text and the PROGRESS
        // handler changes text and progress, so other settings made here persist.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void downloadStarted(Notification notification) {
        ++activeDownloads;
        // Each start calls startForeground with the same id, which replaces the notification
        // already shown.
        startForeground(R.id.audio_download_notification, notification);
    }
    private void downloadFinished() {
        --activeDownloads;
        // With two downloads running, the first finish drops the counter to 1 and the service
        // stays in the foreground. The second drops it to 0, which saves if changed and removes
        // the notification. Extra calls are clamped back to 0.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
            // An instance that did not start the download posted its progress outside the foreground.
            notificationManager.cancel(R.id.audio_download_notification);
        }
    }
    //endregion
    //region Utilities
    static int getDefaultCacheSize() {
        // Every AudioCacheMap created in this class gets this size.
        return 1024;
    }
    static String fileNameOf(final String fullPath)
    {
        // Backslash is tried only when the path has no forward slash. A path with no separator is
        // returned whole, and "dir/" yields an empty string.
        if(fullPath == null)
            return "";
        int start = fullPath.lastIndexOf('/');
        if(start < 0)
            start = fullPath.lastIndexOf('\\');
        return start >= 0 ? fullPath.substring(start + 1) : fullPath;
    }
    /**
     * The registry is static, so it is shared by every instance and survives onDestroy. A null map
     * removes the entry, since ConcurrentHashMap does not accept null values. Empty or null names
     * are ignored.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cache)
    {
        if(fileName != null && fileName.length() > 0) {
            if(caches == null)
                caches = new ConcurrentHashMap<>();
            if(caches != null) {
                if(cache != null)
                    caches.put(fileName, cache);
                else
                    caches.remove(fileName);
            }
        }
    }
    static void requestSave(Context context, final AudioCacheService cacheService) {
        // A live service saves directly. Otherwise an ACTION_SAVE_CACHE intent with
        // EXTRA_ONLY_IF_CHANGED starts one, and that instance decides from its own timestamps.
        if (cacheService != null) {
            cacheService.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }
    private static void markNotFound(Context context, final String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null) {
                    // mergeAndDelete reads this key from the same preferences file. apply writes
                    // to disk asynchronously.
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, before any map is registered, or when nothing is stored
        // under that name.
        if(filename == null || filename.length() <= 0 || caches == null)
            return null;
        return caches.get(filename);
    }
    private boolean hasChangedSinceSave()
    {
        // Example: a save starts at 900 ms and the map changes at 1000 ms. When the save is
        // acknowledged, lastSaveTime becomes 900, which is still below 1000, so the change still
        // counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }
    private void saveIfChanged()
    {
        if(hasChangedSinceSave()) {
            saveToCache(currentFileName);
        }
    }
    private void saveToCache(final String fileName)
    {
        // The current map is always written, under whatever name is passed in. An
        // ACTION_SAVE_CACHE with an explicit file name therefore stores the current map under that
        // name.
        startSaver(fileName, cache);
    }
    private void startSaver(final String fileName, final AudioCacheMap fileCache)
    {
        if(fileName == null || fileName.length() <= 0 || fileCache == null)
            return;

        // A repeat request for the same file is skipped while its save runs. A save of another
        // file replaces savingFile, so only the newest save's outcome is acted on.
        if(fileName.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, fileCache);
        intent.putExtra(EXTRA_FILENAME, fileName);
        savingFile = fileName;
        saveStartTime = System.currentTimeMillis();
        // A service started this way on Android O and later must call startForeground soon after
        // it starts.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
    private void requestUpdate(String fileName, String key, String path, Intent intent)
    {
        if(fileName != null && fileName.isEmpty() == false)
            if(key != null && key.isEmpty() == false)
                if(path != null && path.isEmpty() == false) {
                    Intent updateIntent = new Intent("com.mivorio.dev603083.app839623.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if(intent != null) {
                        // Every extra of the downloader broadcast, autoplay ones included, is
                        // copied. The file name, key and path set below then override any copied
                        // values.
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                    updateIntent.putExtra(EXTRA_KEY, key);
                    updateIntent.putExtra(EXTRA_PATH, path);
                    android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
                }
    }
    private void setCurrentFile(final String fileName, final boolean merge)
    {
        AudioCacheMap fileCache = getCache(fileName);
        // With no map registered for this file, a fresh empty map (with merge set, the map in use)
        // is registered and a load is started. The LOADED handler later calls back here with merge set to true.
        if(fileCache == null) {
            if(!merge || cache == null) cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            registerCache(fileName, cache);
            loadFile(fileName);
        } else {
            fileCache.deleteListener = deleteCallback;
            fileCache.statusListener = statusCallback;
            // With merge set, entries of the map being replaced are merged into the file's map
            // before it becomes current. selectFile passes false when leaving a named file,
            // because that file's map was saved separately.
            if(merge && cache != null && fileCache != cache) {
                fileCache.merge(cache);
            }
            cache = fileCache;
        }
        // The name is set last. The LOADED handler accepts a load only when its file name equals
        // this field.
        currentFileName = fileName;
    }
    /**
     * The loaded file's map absorbs the current map and takes over as the current cache under
     * currentFileName. The file is then deleted, marked not found and dropped from caches, so
     * mergeAndDelete will skip it afterwards. Returns false for the current file itself or when nothing
     * was registered under fileName.
     */
    private boolean mergeCache(final String fileName)
    {
        if(fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
            return false;

        AudioCacheMap fileCache = getCache(fileName);
        if(fileCache == null)
            return false;

        if(fileCache != null) {
            fileCache.deleteListener = deleteCallback;
            fileCache.statusListener = statusCallback;
            // The merge is skipped when the file's map is already the one in use.
            if(fileCache != cache && cache != null) {
                fileCache.merge(cache);
            }
            cache = fileCache;

            // The merged map is registered under the current file name, so the next save writes it
            // there.
            registerCache(currentFileName, cache);
        }
        // The file is looked up in the app's private files directory. Deletion runs in the
        // background and its result is ignored.
        File file = getFileStreamPath(fileName);
        final String fullPath = file.getAbsolutePath();
        if(file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean result) {
                }
            }).execute(fullPath);
        }
        // The file is marked whether or not it existed, so mergeAndDelete never asks for it again.
        markNotFound(this, fileName);
        if(fileName != null && fileName.length() > 0 && caches != null) {
            caches.remove(fileName);
        }
        return true;
    }
    //endregion
    //region Broadcasting
    void broadcastSaved(final String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        // Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it stays
        // inside the app. A receiver's filter has to include that category to match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastLoaded(final String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // No message is attached, and EXTRA_FILE is empty.
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastErrorFor(final String downloadedUri, final String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        // The URI goes into both EXTRA_FILE and EXTRA_FROM_URI, so listeners reading either extra
        // find it.
        broadcastIntent.putExtra(EXTRA_FILE, downloadedUri);
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastAlreadyInCache(final String downloadedUri, final String destFile)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, destFile);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastDownloading(final String downloadedUri, final String downloadedTo)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedTo);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastDownloaded(final String downloadedUri, final String downloadedTo)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedTo);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastCancelled(final String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Load and save cancels use this action with EXTRA_FILENAME. Download cancels use the same
        // action with EXTRA_FROM_URI instead.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastDownloadCancelled(final String downloadedUri)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void broadcastDeleted(final String downloadedUri, final String downloadedTo)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadedUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedTo);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    //endregion
    public static final String ACTION_START = "com.mivorio.dev603083.app839623.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev603083.app839623.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev603083.app839623.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev603083.app839623.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev603083.app839623.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev603083.app839623.AudioCache.action.LOAD_CACHE";

    /**
     * Public extras appear both in intents this service accepts and in the broadcasts it sends.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev603083.app839623.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev603083.app839623.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.mivorio.dev603083.app839623.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev603083.app839623.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev603083.app839623.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev603083.app839623.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev603083.app839623.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app839623.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev603083.app839623.extra.ONLY_IF_CHANGED";

    /**
     * These private extras are exchanged only with the helper services.
     */
    private static final String EXTRA_KEY = "com.mivorio.dev603083.app839623.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev603083.app839623.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev603083.app839623.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev603083.app839623.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev603083.app839623.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev603083.app839623.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev603083.app839623.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev603083.app839623.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev603083.app839623.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The actions this service broadcasts for listeners inside the app.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev603083.app839623.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev603083.app839623.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app839623.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev603083.app839623.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev603083.app839623.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev603083.app839623.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev603083.app839623.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev603083.app839623.AudioCache.broadcast.CANCELLED";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The URIs whose downloads still owe a downloadFinished call. null when none are pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloadStarted calls not yet matched by downloadFinished. The service stays in the
     * foreground while it is above zero.
     */
    private int activeDownloads;
    private AudioCacheApi.StatusListener listener;
    /**
     * All three are milliseconds from System.currentTimeMillis. lastSaveTime is the start time of
     * the last acknowledged save.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private static Map<String, AudioCacheMap> caches;
    /**
     * The file whose save outcome is awaited. Empty (or null before onCreate) means no save is
     * outstanding.
     */
    private String savingFile;
    /**
     * The file whose normal load outcome is awaited. Merge loads never set it.
     */
    private String loadingFile;
    /**
     * The cache file whose map is in use. Empty until selectFile or setCurrentFile names one.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * Given to every map this service creates or adopts, so the results of deletions a map
     * performs itself are rebroadcast.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String destFilename, boolean result) {
            if (result)
                broadcastDeleted(key, destFilename);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, destFilename));
        }
    };
    // cache for the currently loaded cache file
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            // Each state change stamps the change time first, so hasChangedSinceSave sees it
            // before listeners react.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name string in EXTRA_STATUS, with the key in
            // EXTRA_FILE.
            broadcastIntent.putExtra(EXTRA_STATUS, newStatus.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if(listener != null)
                listener.onStatusChanged(key, newStatus);
        }
    };
    /**
     * Assigned in onCreate. Every broadcast method uses it and every receiver is registered on it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
}
