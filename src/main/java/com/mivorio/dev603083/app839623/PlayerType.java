package com.mivorio.dev603083.app839623;

/**
 * Default play mode of the episode screens, stored by name under DEFAULT_PLAY_MODE: STREAM plays
 * from the URI, DOWNLOAD downloads the episode first and then plays it.
 */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
