package com.mivorio.dev706481.app746394;

final class Audio264237ItemInfoListener
implements TrackInfoLoader.ItemListener
{
  final Audio264237 this$0;
  final AudioItem val$a;
  
  Audio264237ItemInfoListener(Audio264237 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void onInfoLoaded(AudioItemInfo info)
  {
    Audio264237.access$3100(this$0, val$a, info);
  }
  
  @Override
  public final void onStatus(String string, int status)
  {
	  // Only status codes -3 and -1 record the message in lastBadHtml; all other codes are
	  // ignored.
	  switch (status) {
	  case -3:
		  // fall through
	  case -1:
		  this$0.lastBadHtml = string;
		  break;
	  }
  }
}
