/*
 * Fills Audio264237's info fields once a file's tag lookup reports and then opens its info dialog.
 * The title and description always come from the item, the tag fields from trackInfo when there is
 * one, and resetTrackInfoScroll runs before the dialog opens.
 */
package com.mivorio.dev706481.app746394;

final class Audio264237TrackInfoCallback
implements TrackInfoCallback
{
  final Audio264237 outer;
  final AudioItem item;
  
  Audio264237TrackInfoCallback(Audio264237 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(Audio264237.GET_TRACK_INFO);
    outer.endTrackInfoLookup();
    outer.trackInfoTitle = item.title;
    // A null trackInfo clears artist, album and genre so that values from a previous track are not
    // shown.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.genre;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // A file has no stream status, so this field is always emptied here.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.clearPendingTrackInfoItem();
    // The progress dialog is removed first, and showingTrackInfo is set before the info dialog shows.
    outer.showDialog(Audio264237.TRACK_INFO);
  }
}
