package com.mivorio.dev603083.app839623;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
final class TrackInfo {
  final String artist;
  final String album;
  final String albumYear;

  /** Reads the tags from a retriever that has its data source. */
  TrackInfo(MediaMetadataRetriever retriever) {
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    albumYear = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }
}
