package com.mivorio.dev706481.app746394;

final class TrackInfoLookupListener implements AudioItemInfoLoader.ItemListener {
			final Audio264250 owner;
			final AudioItem item;
			
			TrackInfoLookupListener(final Audio264250 owner, final AudioItem item) {
				this.owner = owner;
				this.item = item;
			}
			
			@Override
			public final void onItemInfoLoaded(final AudioItemInfo info) {
				owner.showTrackInfo(item, info);
			}
			
			@Override
			public final void onItemInfoError(final String url, final int error) {
				// Only error codes -3 and -1 record the failed file name. Every other code is
				// ignored.
				switch (error) {
					case -3:
					case -1:
						owner.lastFailedInfoUrl = url;
				}
			}
		}
