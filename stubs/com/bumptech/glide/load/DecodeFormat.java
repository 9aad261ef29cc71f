package com.bumptech.glide.load;

/**
 * Stand-in for Glide's com.bumptech.glide.load.DecodeFormat: the one constant the app uses.
 */
public enum DecodeFormat {
  PREFER_ARGB_8888
}
