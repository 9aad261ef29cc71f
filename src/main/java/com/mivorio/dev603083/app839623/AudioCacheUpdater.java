package com.mivorio.dev603083.app839623;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY downloaded to PATH) in a cache file that is not the current
 * one (AUDIO_CACHE_FILENAME): its registered map, or else the file's contents, gets the item
 * cached and DOWNLOADED and is written back. Replies SAVED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so it goes
 * foreground on each start.
 */
public class AudioCacheUpdater extends IntentService {
  static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev603083.app839623.extra.AUDIO_CACHE_FILENAME";
  static final String EXTRA_KEY = "com.mivorio.dev603083.app839623.extra.KEY";
  static final String EXTRA_PATH = "com.mivorio.dev603083.app839623.extra.PATH";

  static final String BROADCAST_SAVED = "com.mivorio.dev603083.app839623.AudioCacheUpdater.broadcast.SAVED";
  static final String BROADCAST_ERROR = "com.mivorio.dev603083.app839623.AudioCacheUpdater.broadcast.ERROR";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    String action = BROADCAST_SAVED;
    try {
      if (map == null) {
        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        if (file.getBaseFile().exists()) {
          try (InputStream in = file.openRead()) {
            map.read(in);
          }
        }
      }
      map.setFileName(key, new File(path).getName());
      map.setCached(key, true);
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.write(map, file);
    } catch (IOException e) {
      action = BROADCAST_ERROR;
    }
    AudioCacheSaver.reply(this, action, intent);
  }
}
