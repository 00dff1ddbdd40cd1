/*
 * Passes a successful lookup to the owner's showTrackInfo. On error, it shows nothing.
 */
package com.mivorio.dev706481.app746394;

final class TrackInfoLookupListener implements TrackInfoTask.Callback {
			final Audio264250 owner;
			final AudioItem item;
			
			TrackInfoLookupListener(final Audio264250 owner, final AudioItem item) {
				this.owner = owner;
				this.item = item;
			}
			
			@Override
			public final void onResult(final AudioItemInfo info) {
				owner.showTrackInfo(item, info);
			}
			
			@Override
			public final void onError(final String url, final int error) {
				// Both listed codes fall through to the same step, which records the failed url.
				// Any other error code is ignored.
				switch (error) {
					case TrackInfoLoader.NOT_A_STATUS_PAGE:
					case TrackInfoLoader.NO_ANSWER:
						owner.lastFailedInfoUrl = url;
				}
			}
		}
