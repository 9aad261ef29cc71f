package com.mivorio.dev603083.app839623;

/**
 * Read face of the audio cache: the saved position and the cache state of an episode, by its URI.
 */
public interface AudioCache {
  /** Saved position of the key in ms, -1 when none. */
  int getProgress(String key);

  CacheItem.CacheState getStatus(String key);
}
