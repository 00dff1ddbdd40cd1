package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the shrinker's name of Glide 3's GlideBuilder (the served Glide 3.8.0 keeps its
 * real names). It holds the options a module sets; com.bumptech.glide.d.a hands them on to the
 * real GlideBuilder.
 */
public class f_2
{
    /** GlideBuilder's decodeFormat; null leaves Glide's own. */
    public DecodeFormat g;
}
