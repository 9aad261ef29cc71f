package com.mivorio.dev603083.app839623;

/**
 * Passes download results for one AudioItem to Podcast39964 and records some error text.
 */
final class EpisodeDownloadListener implements ShoutcastInfoListener {
    final Podcast39964 outer;
    final AudioItem item;

    EpisodeDownloadListener(Podcast39964 podcast39964, AudioItem audioitem) {
        outer = podcast39964;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfoLoaded(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text; any other code is ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
