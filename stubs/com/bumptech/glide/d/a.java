package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for Glide's module interface (com.bumptech.glide.module.GlideModule) under its
 * obfuscated name `d.a`: `a(GlideBuilder)` is applyOptions.
 */
public interface a {
  void a(GlideBuilder builder);
}
