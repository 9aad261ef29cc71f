package com.mivorio.dev603083.app839623;

final class TrackInfoFallbackTask implements Runnable {
    final Podcast39964 outer;
    final AudioItem item;

    TrackInfoFallbackTask(Podcast39964 podcast39964, AudioItem audioitem) {
        outer = podcast39964;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoFields();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
