package com.mivorio.dev603083.app839623;

/**
 * What a live stream's Shoutcast (ICY) server tells about it. The ICY headers carry no listener
 * counts, so those stay 0.
 */
final class ShoutcastInfo {
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

  String songTitle = "";
  /** 0 = offline. */
  int streamStatus;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  /** In kbit/s. */
  int bitrate;

  /** The one "nothing known" instance, compared by identity. */
  static ShoutcastInfo empty() {
    return EMPTY;
  }

  /** The song now playing, "" when the server names none. */
  String getSongTitle() {
    return songTitle;
  }
}
