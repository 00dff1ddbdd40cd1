/*
 * Receives a track-info lookup result for an item and shows dialog 2 with the item's title and
 * description. It fills in artist, album and year from the result, after closing dialog 3 and
 * ending the lookup.
 */
package com.mivorio.dev706481.app746394;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
			final Audio264250 owner;
			final AudioItem item;
			
			TrackInfoLoadedCallback(final Audio264250 owner, final AudioItem item) {
				this.owner = owner;
				this.item = item;
			}
			
			@Override
			public final void onTrackInfo(final TrackInfo info) {
				owner.removeDialog(3);
				owner.endTrackInfoLookup();
				owner.trackInfoTitle = item.title;
				// A null result leaves artist, album and year empty, which gives the same fields
				// as the fallback runnable.
				if (info != null) {
					owner.trackInfoArtist = info.artist;
					owner.trackInfoAlbum = info.album;
					owner.trackInfoYear = info.year;
				} else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				owner.resetTrackInfoScroll();
				owner.showingTrackInfo = true;
				owner.clearPendingTrackInfoItem();
				owner.showDialog(2);
			}
		}
