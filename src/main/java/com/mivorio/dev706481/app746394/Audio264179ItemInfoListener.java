package com.mivorio.dev706481.app746394;

final class Audio264179ItemInfoListener implements InfoLookupTask.ResultCallback
{
    final Audio264179 outer;
    final AudioItem item;

    Audio264179ItemInfoListener(Audio264179 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
	@Override
	public final void onResult(AudioItemInfo result) {
	
        outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
	
		// Only error codes -3 and -1 store the source on the activity; any other code is ignored.
		switch (code) {
			
			case -3:
			case -1:
				outer.lastBadHtml = url;
				break;
		}
	}
}
