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
    public final void onError(String s, int i)
    {
      // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
      if(i == -3 || i == -1) {
    	podcast.lastBadHtml = s;
      }
    }

    final Podcast39963 podcast;
    final AudioItem item;
}
