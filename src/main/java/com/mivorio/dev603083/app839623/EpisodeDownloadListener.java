package com.mivorio.dev603083.app839623;

/**
 * Passes download results for one AudioItem to Podcast39964 and records the address of a stream
 * that answered with an HTML page or an error status.
 */
final class EpisodeDownloadListener implements ShoutcastInfoListener {
    final Podcast39964 podcast;
    final AudioItem item;

    EpisodeDownloadListener(Podcast39964 podcast39964, AudioItem audioitem) {
        podcast = podcast39964;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfoLoaded(ShoutcastInfo result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only ERROR_HTTP_STATUS and ERROR_HTML_PAGE keep the address; any other code is ignored.
        if (code == MetadataLoadTask.ERROR_HTTP_STATUS || code == MetadataLoadTask.ERROR_HTML_PAGE) {
            podcast.lastBadStreamUri = uri;
        }
    }
}
