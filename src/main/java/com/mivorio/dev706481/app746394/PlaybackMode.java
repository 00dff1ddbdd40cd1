/*
 * STREAM is the only constant, so every screen shares one mode.
 */
package com.mivorio.dev706481.app746394;

/** How the screens play their tracks. */
public enum PlaybackMode
{
    STREAM
}
