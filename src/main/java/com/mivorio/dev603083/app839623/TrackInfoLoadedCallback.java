/*
 * Fills the track-info fields from a loaded TrackInfo plus the item's title and description, then
 * shows the track-info dialog. The progress dialog is removed first.
 */
package com.mivorio.dev603083.app839623;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    TrackInfoLoadedCallback(Podcast39963 podcast39963, AudioItem audioitem)
    {
        podcast = podcast39963;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        podcast.removeDialog(Podcast39963.DIALOG_GETTING_INFO_PROGRESS);
        Podcast39963.resetTrackInfo(podcast);
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.albumYear;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast39963.refreshTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, the dialog is prepared here only after the fields are set
        // and refreshed.
        Podcast39963.prepareTrackInfoDialog(podcast);
        podcast.showDialog(Podcast39963.DIALOG_TRACK_INFO);
    }

    final Podcast39963 podcast;
    final AudioItem item;
}
