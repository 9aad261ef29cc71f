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
        podcast.removeDialog(3);
        podcast.resetTrackInfoFields();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoDialog();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
