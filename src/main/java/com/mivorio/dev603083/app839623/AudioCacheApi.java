package com.mivorio.dev603083.app839623;

/**
 * The face of AudioCacheService that the screens and the list adapter use.
 */
public interface AudioCacheApi extends AudioCache {
  /** Told of every state change of a key (the episode URI). */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
  }
}
