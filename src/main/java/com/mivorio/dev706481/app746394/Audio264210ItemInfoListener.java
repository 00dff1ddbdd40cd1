/*
 * Routes a live stream's status lookup back to the screen: a result goes to
 * processTrackInfoResult, and a URL that gave no answer or no status page is kept so the next
 * lookup skips the network.
 */
package com.mivorio.dev706481.app746394;

/**
 * Process the result when track info is loaded
 */
final class Audio264210ItemInfoListener implements TrackInfoTask.Callback {
	final Audio264210 audio;
	final AudioItem item;

	Audio264210ItemInfoListener(Audio264210 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemInfo result) {
		audio.processTrackInfoResult(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			case TrackInfoLoader.NOT_A_STATUS_PAGE:
			case TrackInfoLoader.NO_ANSWER:
				audio.lastFailedInfoUrl = url;
				break;
			default:
				break;
		}
	}
}
