package com.mivorio.dev603083.app839623;

/**
 * Stand-in for the ad service's format settings (the ad service is not rebuilt): only the ad
 * position that the screens pass.
 */
public class AdFormats {
  public enum AdPosition { CONTENT }
}
