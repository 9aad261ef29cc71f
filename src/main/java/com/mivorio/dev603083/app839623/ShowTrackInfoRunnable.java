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
        // Shows only the item's own title and description, with every other field blank.
        podcast.removeDialog(3);
        Podcast39963.resetTrackInfo(podcast);
        // Here the dialog is prepared before the fields are filled.
        Podcast39963.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast39963.refreshTrackInfo(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast39963 podcast;
    final AudioItem item;
}
