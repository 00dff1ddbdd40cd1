/*
 * Passes the first URL to TrackInfo.read off the main thread. Since fail() is never called, an
 * unreadable file gives only an empty result and no onError.
 */
package com.mivorio.dev706481.app746394;

/** Reads the tags of a remote file by its URL. */
class UrlTrackInfoLoader extends TrackInfoTask<String>
{
    UrlTrackInfoLoader(Callback listener)
    {
        super(listener);
    }

    @Override
    protected AudioItemInfo doInBackground(String... urls)
    {
        return TrackInfo.read(urls[0]);
    }
}
