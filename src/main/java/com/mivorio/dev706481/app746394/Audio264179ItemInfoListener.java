/*
 * Passes a live stream's status result to Audio264179.showTrackInfo together with the item this
 * listener was built for; errors only record their URL.
 */
package com.mivorio.dev706481.app746394;

final class Audio264179ItemInfoListener implements TrackInfoTask.Callback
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
	
		// Only the two codes below record the URL; any other code leaves lastFailedInfoUrl
		// unchanged.
		switch (code) {
			
			case TrackInfoLoader.NOT_A_STATUS_PAGE:
			case TrackInfoLoader.NO_ANSWER:
				outer.lastFailedInfoUrl = url;
				break;
		}
	}
}
