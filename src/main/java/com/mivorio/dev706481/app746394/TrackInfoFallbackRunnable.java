/*
 * A Runnable that shows dialog 2 using only the item's own title and description, with the artist,
 * album, year and shoutcast fields left empty. Before that, it closes dialog 3, ends the lookup
 * and clears the pending item.
 */
package com.mivorio.dev706481.app746394;

final class TrackInfoFallbackRunnable implements Runnable {
								final Audio264250 owner;
								final AudioItem item;
								
								TrackInfoFallbackRunnable(final Audio264250 owner, final AudioItem item) {
									this.owner = owner;
									this.item = item;
								}
								
								@Override
								public final void run() {
									owner.removeDialog(3);
									owner.endTrackInfoLookup();
									owner.clearPendingTrackInfoItem();
									owner.trackInfoTitle = item.title;
									owner.trackInfoArtist = "";
									owner.trackInfoAlbum = "";
									owner.trackInfoYear = "";
									owner.trackInfoShoutcast = "";
									owner.trackInfoDescription = item.description;
									owner.resetTrackInfoScroll();
									owner.showingTrackInfo = true;
									owner.showDialog(2);
								}
							};
