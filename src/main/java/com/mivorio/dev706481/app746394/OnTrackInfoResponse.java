package com.mivorio.dev706481.app746394;

/** 264250's track-info listener: the same as 264266's. */
interface OnTrackInfoResponse extends TrackInfoTask.Callback
{
}
