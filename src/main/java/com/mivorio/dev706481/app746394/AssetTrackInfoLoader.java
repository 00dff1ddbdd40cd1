/*
 * Reads the tags of an asset for a track info lookup, closing the descriptor in every case. Only
 * the first descriptor given is used, and an IOException yields AudioItemInfo.empty().
 */
package com.mivorio.dev706481.app746394;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset. */
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor>
{
    AssetTrackInfoLoader(Callback listener)
    {
        super(listener);
    }

    /** Reads the tags of the asset, then closes it. */
    @Override
    protected AudioItemInfo doInBackground(AssetFileDescriptor... files)
    {
        try (AssetFileDescriptor file = files[0]) {
            return TrackInfo.read(file);
        } catch (IOException e) {
            return AudioItemInfo.empty();
        }
    }
}
