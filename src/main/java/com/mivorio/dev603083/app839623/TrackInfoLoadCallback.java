/*
 * Handles looked-up track details for one AudioItem. It closes the waiting dialog, fills
 * Podcast39964's track info fields from the item and the result, then shows the song info dialog.
 */
package com.mivorio.dev603083.app839623;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Podcast39964 podcast;
    final AudioItem item;

    TrackInfoLoadCallback(Podcast39964 podcast39964, AudioItem audioitem) {
        podcast = podcast39964;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        podcast.removeDialog(Podcast39964.DIALOG_WAITING_FOR_INFO);
        podcast.resetTrackInfoFields();
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.albumYear;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is blank whatever the result holds.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoDialog();
        podcast.showingTrackInfo = true;
        // Unlike TrackInfoFallbackTask, this calls prepareTrackInfoDialog after the fields are set
        // and refreshed.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(Podcast39964.DIALOG_SONG_INFO);
    }
}
