package com.mivorio.dev706481.app746394;

final class Audio264237TrackInfoCallback
implements TrackInfoCallback
{
  final Audio264237 this$0;
  final AudioItem val$a;
  
  Audio264237TrackInfoCallback(Audio264237 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audio264237.access$5100(this$0);
    this$0.trackInfoTitle = val$a.title;
    // A null trackInfo clears artist, album and genre so that values from a previous track are not
    // shown.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio264237.access$4900(this$0);
    this$0.showingTrackInfo = true;
    Audio264237.access$5300(this$0);
    // Dialog 3 is removed first, and showingTrackInfo is set before dialog 2 is shown.
    this$0.showDialog(2);
  }
}
