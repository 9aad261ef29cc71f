package com.mivorio.dev603083.app839623;

/**
 * Gets the tags a file task read, on the main thread; null when the file could not be read.
 */
interface TrackInfoCallback {
  void onTrackInfoLoaded(TrackInfo trackInfo);
}
