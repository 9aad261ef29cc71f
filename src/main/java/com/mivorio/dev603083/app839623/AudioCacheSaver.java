package com.mivorio.dev603083.app839623;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's files
 * folder and replies SAVED, CANCELLED (no map registered) or ERROR with FILENAME. Started with
 * startForegroundService, so it goes foreground on each start.
 */
public class AudioCacheSaver extends IntentService {
  static final String BROADCAST_SAVED = "com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.SAVED";
  static final String BROADCAST_CANCELLED = "com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.CANCELLED";
  static final String BROADCAST_ERROR = "com.mivorio.dev603083.app839623.AudioCacheSaver.broadcast.ERROR";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_saver_notification, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    String action = BROADCAST_CANCELLED;
    if (map != null) {
      try {
        write(map, new AtomicFile(getFileStreamPath(fileName)));
        action = BROADCAST_SAVED;
      } catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    reply(this, action, intent);
  }

  static void write(AudioCacheMap map, AtomicFile file) throws IOException {
    FileOutputStream out = file.startWrite();
    try {
      map.write(out);
      file.finishWrite(out);
    } catch (IOException e) {
      file.failWrite(out);
      throw e;
    }
  }

  /** Answers a cache service's request with action, echoing the request's extras. */
  static void reply(android.content.Context context, String action, Intent request) {
    Intent reply = new Intent(action);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(request);
    LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
  }

  /** The notification of the cache services' foreground state, on the "audio_cache" channel. */
  static android.app.Notification notification(android.content.Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .build();
  }
}
