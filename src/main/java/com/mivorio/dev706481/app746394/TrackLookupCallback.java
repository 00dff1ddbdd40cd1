package com.mivorio.dev706481.app746394;

final class TrackLookupCallback implements InfoLookupTask.ResultCallback {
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
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the error HTML; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastFailedInfoUrl = url;
				break;
		}
	}
}
