package com.mivorio.dev706481.app746394;

/**
 * Process the result when track info is loaded
 */
final class Audio264210ItemInfoListener implements TrackInfoParser.ResultCallback {
	final Audio264210 audio;
	final AudioItem item;

	Audio264210ItemInfoListener(Audio264210 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onParseResult(AudioItemInfo result) {
		audio.processTrackInfoResult(item, result);
	}

	@Override
	public final void onParseError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL. Any other code leaves lastBadHtml unchanged.
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
