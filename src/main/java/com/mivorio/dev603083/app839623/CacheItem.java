package com.mivorio.dev603083.app839623;

import android.content.Context;

/**
 * What the audio cache records of one episode URI: its state, saved position, whether its
 * downloaded file is kept, and that file's name in the cache directory.
 */
public class CacheItem {
  /** Download and play state of an episode; its name travels in broadcasts. */
  public enum CacheState {
    NONE(R.string.cache_state_none),
    QUEUED(R.string.cache_state_queued),
    DOWNLOADING(R.string.cache_state_downloading),
    DOWNLOADED(R.string.cache_state_downloaded),
    READY(R.string.cache_state_ready),
    CANCELLED(R.string.cache_state_cancelled),
    ERROR(R.string.cache_state_error),
    PLAYING(R.string.cache_state_playing),
    STREAMING(R.string.cache_state_streaming),
    STOPPED(R.string.cache_state_stopped),
    PAUSED(R.string.cache_state_paused);

    private final int textId;

    CacheState(int textId) {
      this.textId = textId;
    }

    /** Text of the state for the status line. */
    public String getDisplayText(Context context) {
      return context.getString(textId);
    }
  }

  public CacheState state = CacheState.NONE;
  /** Saved position in ms, -1 when none. */
  public int position = -1;
  /** True while the downloaded file is kept in the cache. */
  public boolean retained;
  /** Name of the downloaded file in the cache directory. */
  public String fileName;

  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.state = state;
    item.position = position;
    item.retained = retained;
    item.fileName = fileName;
    return item;
  }
}
