package com.mivorio.dev706481.app746394;

final class TrackInfoLookupListener implements TrackInfoTask.Callback {
			final Audio264250 Audio264250;
			final AudioItem item;
			
			TrackInfoLookupListener(final Audio264250 s, final AudioItem i) {
				Audio264250 = s;
				item = i;
			}
			
			@Override
			public final void onResult(final AudioItemInfo loader) {
				Audio264250.showItemInfo(item, loader);
			}
			
			@Override
			public final void onError(final String fileName, final int error) {
				// Only error codes -3 and -1 record the failed file name. Every other code is
				// ignored.
				switch (error) {
					case -3:
					case -1:
						Audio264250.lastBad7Html = fileName;
				}
			}
		}
