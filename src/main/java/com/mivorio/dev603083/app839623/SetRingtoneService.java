/*
 * Each intent is handled on the IntentService's worker thread, one after another: the sound is
 * read as an asset or a file, a media store entry is made for it, the bytes are copied into that
 * entry, and its uri becomes the default sound. The answer starts as ERROR and becomes
 * RINGTONE_SET only after the default is set, so an IOException anywhere sends ERROR.
 */
package com.mivorio.dev603083.app839623;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an episode's file as the ringtone, notification or alarm sound: copies it (a bundled asset
 * in AUDIO_FOLDER, or a file path) into the media store, in the public folder of that sound type,
 * and makes it the default of RINGTONE_TYPE. Answers with the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
  static final String AUDIO_ITEM = "com.mivorio.dev603083.app839623.SetRingtoneService.AUDIO_ITEM";
  static final String AUDIO_FOLDER = "com.mivorio.dev603083.app839623.SetRingtoneService.AUDIO_FOLDER";
  static final String RINGTONE_TYPE = "com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_TYPE";
  /**
   * Actions of the answer broadcast, sent with CATEGORY_DEFAULT.
   */
  static final String RINGTONE_SET = "com.mivorio.dev603083.app839623.SetRingtoneService.RINGTONE_SET";
  static final String ERROR = "com.mivorio.dev603083.app839623.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
    String folder = intent.getStringExtra(AUDIO_FOLDER);
    // With no type given, the sound becomes the ringtone.
    int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    String answer = ERROR;

    // An asset is opened under its folder, e.g. folder "sounds" and uri "a.mp3" give
    // "sounds/a.mp3"; a null or empty folder opens the uri as is. Any other item is read from its
    // file path.
    try (InputStream in = item.isAsset() ? getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri)
        : new FileInputStream(item.uri)) {
      // Only the last path segment names the copy, e.g. "x/a.mp3" gives "a.mp3".
      String name = new File(item.uri).getName();
      // Notification and alarm sounds get their own public folders; every other type goes to the
      // ringtones folder.
      String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
          : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      // The flag column follows the same choice as the folder, so the entry is listed under that
      // sound type.
      values.put((type == RingtoneManager.TYPE_NOTIFICATION) ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
          : (type == RingtoneManager.TYPE_ALARM) ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
      Uri uri;
      OutputStream out;

      // From Android 10 the media store makes the file in the folder; before, the file is written
      // there and its path recorded.
      if (Build.VERSION.SDK_INT >= 29) {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        out = getContentResolver().openOutputStream(uri);
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        File file = new File(dir, name);
        // The public folder is created before the output file is opened in it.
        dir.mkdirs();
        out = new FileOutputStream(file);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      }
      try {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, count);
        }
      } finally {
        // The output is closed even when the copy fails; the input is closed by the outer try.
        out.close();
      }

      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      answer = RINGTONE_SET;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Sent on success and after an IOException alike.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT));
  }
}
