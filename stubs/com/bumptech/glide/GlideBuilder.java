package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's com.bumptech.glide.GlideBuilder: only the field the app's module sets,
 * `g` (the decode format that setDecodeFormat sets).
 */
public class GlideBuilder {
  public DecodeFormat g;
}
