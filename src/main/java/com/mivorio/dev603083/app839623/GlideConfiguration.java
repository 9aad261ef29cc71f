package com.mivorio.dev603083.app839623;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Preferring ARGB_8888 means up to 4 bytes per pixel, with alpha and full color depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
