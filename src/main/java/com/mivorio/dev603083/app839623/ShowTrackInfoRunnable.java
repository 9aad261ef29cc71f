/*
 * Switches from the progress dialog to the track-info dialog. The fields are filled only from the
 * AudioItem's title and description, and artist, album, year and shoutcast are blanked. Here the
 * dialog is prepared before the fields are set.
 */
package com.mivorio.dev603083.app839623;

final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(Podcast39963 podcast39963, AudioItem audioitem)
    {
        podcast = podcast39963;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast39963.DIALOG_GETTING_INFO_PROGRESS);
        Podcast39963.resetTrackInfo(podcast);
        Podcast39963.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast39963.refreshTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast39963.DIALOG_TRACK_INFO);
    }

    final Podcast39963 podcast;
    final AudioItem item;
}
