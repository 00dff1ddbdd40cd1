package com.mivorio.dev706481.app746394;

final class TrackLookupCallback implements TrackInfoTask.Callback {
	final Audio264260 owner;
	final AudioItem item;

	TrackLookupCallback(Audio264260 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorHtml, int errorCode) {
		// Only error codes -3 and -1 keep the error HTML; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastErrorHtml = errorHtml;
				break;
		}
	}
}
