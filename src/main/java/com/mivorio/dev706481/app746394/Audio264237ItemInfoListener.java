/*
 * Hands a live stream's status from the lookup to Audio264237.showTrackInfo; on no answer or no
 * status page it stores the URL in lastFailedInfoUrl, and other error codes are dropped.
 */
package com.mivorio.dev706481.app746394;

final class Audio264237ItemInfoListener
implements TrackInfoTask.Callback
{
  final Audio264237 outer;
  final AudioItem item;
  
  Audio264237ItemInfoListener(Audio264237 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(AudioItemInfo info)
  {
    outer.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String url, int code)
  {
	  switch (code) {
	  case TrackInfoLoader.NOT_A_STATUS_PAGE:
		  // fall through
	  case TrackInfoLoader.NO_ANSWER:
		  outer.lastFailedInfoUrl = url;
		  break;
	  }
  }
}
