package com.mivorio.dev603083.app839623;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files folder into an AudioCacheMap, registers it with
 * AudioCacheService under the file name and replies LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
  static final String EXTRA_FILENAME = "com.mivorio.dev603083.app839623.extra.FILENAME";

  static final String BROADCAST_LOADED = "com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.LOADED";
  static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  static final String BROADCAST_ERROR = "com.mivorio.dev603083.app839623.AudioCacheLoader.broadcast.ERROR";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    File file = getFileStreamPath(fileName);
    String action = BROADCAST_FILE_NOT_FOUND;
    if (file.exists()) {
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      try (InputStream in = new AtomicFile(file).openRead()) {
        map.read(in);
        AudioCacheService.registerCache(fileName, map);
        action = BROADCAST_LOADED;
      } catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    AudioCacheSaver.reply(this, action, intent);
  }
}
