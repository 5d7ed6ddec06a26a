/*
 * Sets Glide's image decoding to prefer full 32-bit ARGB_8888 bitmaps, and adds no custom
 * components, so Glide keeps its default loaders.
 */
package com.torvalin.dangdutkoploreligi;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {

        // ARGB_8888 takes four bytes per pixel, so a 1000x1000 image decodes to about 4 MB.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
