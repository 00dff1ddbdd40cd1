package com.mivorio.dev706481.app746394;

final class Audio264237RefreshRunnable
implements Runnable
{
  final Audio264237 this$0;
  final AudioItem val$a;
  
  Audio264237RefreshRunnable(Audio264237 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio264237.access$5100(this$0);
    Audio264237.access$5300(this$0);
    Audio264237 audio = this$0;
    // This fills only the title and description from the item and clears artist, album, genre and
    // comment.
    audio.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio264237.access$4900(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
