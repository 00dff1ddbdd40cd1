package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

/**
 * Stand-in for the shrinker's name of Glide 3's GlideModule (the served Glide 3.8.0 keeps its
 * real names). A module written against it sets its options in a(f_2); this hands them on to the
 * real GlideBuilder when Glide, having found the module in the manifest, applies its options.
 */
public interface a extends GlideModule
{
    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder)
    {
        f_2 options = new f_2();
        a(options);
        if (options.g != null)
            builder.setDecodeFormat(options.g);
    }

    @Override
    default void registerComponents(Context context, Glide glide)
    {
    }
}
