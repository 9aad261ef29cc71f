package com.mivorio.dev603083.app839623;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks of the list screens' cache sync: whether cached files can be kept, and whether queued
 * downloads may start on their own (only on Wi-Fi). The callers pass no Context: the application
 * context is taken from the first EpisodeListAdapter, which every list screen builds as soon as
 * it has a playlist, before its sync task has one to work on.
 */
public class NetworkChecker {

  private static Context appContext;

  static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  /** Cached files are kept while the cache storage can be written. */
  public static boolean canUseCache() {
    return StorageUtils.isExternalStorageWritable();
  }

  /** Queued downloads start only on Wi-Fi (false until a list screen has set the context). */
  public static boolean canAutoDownload() {
    if (appContext == null) {
      return false;
    }
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
  }
}
