/*
 * Glide module that makes Glide decode images as ARGB_8888 bitmaps where it can, and adds no
 * components of its own.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER_ARGB_8888 is a preference, so Glide may still pick another format.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
