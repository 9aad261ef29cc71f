/*
 * Forwards loaded Shoutcast info for the item to Podcast39963.showTrackInfo. On an error it
 * records the failing URI only for the two listed codes.
 */
package com.mivorio.dev603083.app839623;

final class TrackDownloadListener
    implements ShoutcastInfoListener
{
    TrackDownloadListener(Podcast39963 podcast39963, AudioItem audioitem)
    {
        podcast = podcast39963;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        Podcast39963.showTrackInfo(podcast, item, shoutcastinfo);
    }

    @Override
    public final void onError(String uri, int code)
    {
      // Only ERROR_HTTP_STATUS and ERROR_HTML_PAGE keep the address; other codes are ignored.
      if(code == MetadataLoadTask.ERROR_HTTP_STATUS || code == MetadataLoadTask.ERROR_HTML_PAGE) {
    	podcast.lastBadStreamUri = uri;
      }
    }

    final Podcast39963 podcast;
    final AudioItem item;
}
