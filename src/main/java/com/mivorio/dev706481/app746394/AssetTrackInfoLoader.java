package com.mivorio.dev706481.app746394;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset (264237 calls it LocalInfoTask). */
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor>
{
    AssetTrackInfoLoader(InfoLookupTask.ResultCallback listener)
    {
        super(listener);
    }

    @Override
    protected AudioItemInfo doInBackground(AssetFileDescriptor... files)
    {
        return TrackInfo.read(files[0]);
    }
}
