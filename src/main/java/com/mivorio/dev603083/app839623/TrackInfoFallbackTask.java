/*
 * Opens the song info dialog using only the item's own title and description, for when no fuller
 * track details are available.
 */
package com.mivorio.dev603083.app839623;

final class TrackInfoFallbackTask implements Runnable {
    final Podcast39964 podcast;
    final AudioItem item;

    TrackInfoFallbackTask(Podcast39964 podcast39964, AudioItem audioitem) {
        podcast = podcast39964;
        item = audioitem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast39964.DIALOG_WAITING_FOR_INFO);
        podcast.resetTrackInfoFields();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, not left at whatever
        // resetTrackInfoFields gave them.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoDialog();
        // The flag is set before showDialog runs, so it is already true by the time the dialog
        // opens.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast39964.DIALOG_SONG_INFO);
    }
}
