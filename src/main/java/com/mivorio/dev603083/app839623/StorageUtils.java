package com.mivorio.dev603083.app839623;

import android.os.Environment;

/**
 * Storage checks for the download cache, which lies on the external storage.
 */
public class StorageUtils {
  public static boolean isExternalStorageWritable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
