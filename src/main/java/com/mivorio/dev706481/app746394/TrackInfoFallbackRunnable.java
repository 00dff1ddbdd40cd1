package com.mivorio.dev706481.app746394;

final class TrackInfoFallbackRunnable implements Runnable {
								final Audio264250 Audio264250;
								final AudioItem item;
								
								TrackInfoFallbackRunnable(final Audio264250 Audio264250, final AudioItem item) {
									this.Audio264250 = Audio264250;
									this.item = item;
								}
								
								@Override
								public final void run() {
									// Same outcome as a lookup that returns no info. Only the
									// title and description come from the item.
									Audio264250.removeDialog(3);
									Audio264250.finishTrackInfoLookup();
									Audio264250.clearPendingTrackInfo();
									// Every field is reset so nothing from a previous track stays
									// on screen.
									Audio264250.trackInfoTitle = item.title;
									Audio264250.trackInfoArtist = "";
									Audio264250.trackInfoAlbum = "";
									Audio264250.trackInfoYear = "";
									Audio264250.trackInfoShoutcast = "";
									Audio264250.trackInfoDescription = item.description;
									Audio264250.updateTrackInfo();
									Audio264250.showingTrackInfo = true;
									Audio264250.showDialog(2);
								}
							};
