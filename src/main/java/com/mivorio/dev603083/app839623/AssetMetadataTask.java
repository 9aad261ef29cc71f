/*
 * Reads the tags of a bundled audio file: doInBackground builds a TrackInfo from the first
 * descriptor, and onPostExecute passes it, or null when the file is unreadable, to the callback.
 */
package com.mivorio.dev603083.app839623;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file and closes its descriptor.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoCallback callback;

  AssetMetadataTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try {
      // Offset and length restrict the retriever to this asset's bytes within the descriptor's
      // file.
      retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      // Not a file the retriever can read.
      return null;
    } finally {
      // Runs after the TrackInfo is built, so the tags are read before the retriever is released.
      try {
        retriever.release();
        files[0].close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    // The callback must accept null.
    callback.onTrackInfoLoaded(trackInfo);
  }
}
