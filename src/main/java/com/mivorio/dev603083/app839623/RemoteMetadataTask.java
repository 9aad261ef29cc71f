package com.mivorio.dev603083.app839623;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a uri (an episode url or a file path).
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
  private final TrackInfoCallback callback;

  RemoteMetadataTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    try {
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      // Not reachable, or not a file the retriever can read.
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    callback.onTrackInfoLoaded(trackInfo);
  }
}
