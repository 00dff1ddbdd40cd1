package com.mivorio.dev706481.app746394;

final class Audio264237ItemInfoListener
implements TrackInfoLoader.ItemListener
{
  final Audio264237 outer;
  final AudioItem item;
  
  Audio264237ItemInfoListener(Audio264237 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(AudioItemInfo info)
  {
    Audio264237.access$3100(outer, item, info);
  }
  
  @Override
  public final void onStatus(String url, int code)
  {
	  // Only status codes -3 and -1 record the message in lastBadHtml; all other codes are
	  // ignored.
	  switch (code) {
	  case -3:
		  // fall through
	  case -1:
		  outer.lastBadHtml = url;
		  break;
	  }
  }
}
