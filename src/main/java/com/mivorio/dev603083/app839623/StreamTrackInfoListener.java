package com.mivorio.dev603083.app839623;

/**
 * Hands a live stream's server info to Podcast39962, and keeps the address of a stream that
 * answered with an HTML page or an error status in lastBadStreamUri so it is not asked again.
 */
final class StreamTrackInfoListener implements ShoutcastInfoListener {
  final Podcast39962 podcast;
  final AudioItem item;

  StreamTrackInfoListener(Podcast39962 podcast39962, AudioItem audioitem) {
    podcast = podcast39962;
    item = audioitem;
  }

  @Override
  public final void onShoutcastInfoLoaded(ShoutcastInfo info) {
    podcast.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String uri, int code) {
    if ((code == MetadataLoadTask.ERROR_HTTP_STATUS) || (code == MetadataLoadTask.ERROR_HTML_PAGE)) {
      podcast.lastBadStreamUri = uri;
    }
  }
}
