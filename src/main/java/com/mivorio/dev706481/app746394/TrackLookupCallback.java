/*
 * Relays the result of a track-info lookup to the owner. A result is shown for this item, a
 * NOT_A_STATUS_PAGE or NO_ANSWER error records the failed URL on the owner, and any other error
 * code is ignored.
 */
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
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
			case TrackInfoLoader.NOT_A_STATUS_PAGE:
			case TrackInfoLoader.NO_ANSWER:
				owner.lastFailedInfoUrl = url;
				break;
		}
	}
}
