package com.mivorio.dev706481.app746394;

final class Audio264237$17
implements TrackInfoCallback
{
  final Audio264237 this$0;
  final AudioItem val$a;
  
  Audio264237$17(Audio264237 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audio264237.access$5100(this$0);
    this$0.trackTitle = val$a.title;
    // A null trackInfo clears artist, album and genre so that values from a previous track are not
    // shown.
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$a.description;
    Audio264237.access$4900(this$0);
    this$0.trackInfoShown = true;
    Audio264237.access$5300(this$0);
    // Dialog 3 is removed first, and trackInfoShown is set before dialog 2 is shown.
    this$0.showDialog(2);
  }
}
