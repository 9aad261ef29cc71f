/*
 * Fills the podcast screen's shared track info fields from a loaded file's tags and its playlist
 * item, clears that screen's pending load, and shows the info dialog. It is used in place of the
 * stream lookup.
 */
package com.mivorio.dev603083.app839623;

/**
 * Shows a file's tags in the track info dialog of Podcast39962 (dialog 2), in place of the
 * "getting track info" dialog (3).
 */
final class FileTrackInfoListener implements TrackInfoCallback {
  final Podcast39962 podcast;
  final AudioItem item;

  FileTrackInfoListener(Podcast39962 podcast39962, AudioItem audioitem) {
    podcast = podcast39962;
    item = audioitem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    podcast.trackInfoLoader = null;
    podcast.pendingTrackInfoItem = null;
    podcast.removeDialog(Podcast39962.DIALOG_GETTING_TRACK_INFO);
    podcast.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with empty artist, album and year; title and
    // description always come from the item.
    podcast.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
    podcast.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
    podcast.trackInfoYear = (trackInfo != null) ? trackInfo.albumYear : "";
    // A file has no stream data, so the Shoutcast field is blanked and any value from an earlier
    // lookup is overwritten.
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(Podcast39962.DIALOG_TRACK_INFO);
  }
}
