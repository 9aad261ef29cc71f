package com.mivorio.dev603083.app839623;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Podcast39964 outer;
    final AudioItem item;

    TrackInfoLoadCallback(Podcast39964 podcast39964, AudioItem audioitem) {
        outer = podcast39964;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfoFields();
        outer.trackInfoTitle = item.title;
        // With no TrackInfo, artist, album and year are blanked so no values from an earlier track
        // stay.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.albumYear;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoDialog();
        // The flag is set before the dialog is prepared and shown.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
