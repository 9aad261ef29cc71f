package com.mivorio.dev603083.app839623;

/**
 * Gets the result of a MetadataLoadTask on the main thread.
 */
interface ShoutcastInfoListener {
  void onShoutcastInfoLoaded(ShoutcastInfo info);

  /**
   * The stream at uri failed with a MetadataLoadTask.ERROR_* code; onShoutcastInfoLoaded follows
   * with the empty info.
   */
  default void onError(String uri, int code) {
  }
}
