/*
 * Static fields shared across the app, written once the measurement is done.
 */
package com.mivorio.dev706481.app746394;

/** The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout found it (0 until then). */
public final class TextureLimits
{
    public static int maxWidth;
    public static int maxHeight;
}
