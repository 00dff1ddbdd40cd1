package com.mivorio.dev706481.app746394;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
			final Audio264250 Audio264250;
			final AudioItem item;
			
			TrackInfoLoadedCallback(final Audio264250 Audio264250, final AudioItem item) {
				this.Audio264250 = Audio264250;
				this.item = item;
			}
			
			@Override
			public final void onTrackInfo(final TrackInfo info) {
				// Dialog 3 is removed before the fields are filled in and dialog 2 is shown.
				Audio264250.removeDialog(3);
				Audio264250.finishTrackInfoLookup();
				Audio264250.trackInfoTitle = item.title;
				// A null info leaves artist, album and year blank instead of keeping values from
				// an earlier track.
				if (info != null) {
					Audio264250.trackInfoArtist = info.artist;
					Audio264250.trackInfoAlbum = info.album;
					Audio264250.trackInfoYear = info.year;
				} else {
					Audio264250.trackInfoArtist = "";
					Audio264250.trackInfoAlbum = "";
					Audio264250.trackInfoYear = "";
				}
				Audio264250.trackInfoShoutcast = "";
				Audio264250.trackInfoDescription = item.description;
				// The fields are set before updateTrackInfo so it reads this item's values.
				Audio264250.updateTrackInfo();
				Audio264250.showingTrackInfo = true;
				Audio264250.clearPendingTrackInfo();
				Audio264250.showDialog(2);
			}
		}
