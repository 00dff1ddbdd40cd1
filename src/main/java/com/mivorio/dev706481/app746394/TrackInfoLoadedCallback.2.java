package com.mivorio.dev706481.app746394;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio264260 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio264260 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Removes dialog 3 before showing dialog 2 with this item's details.
		owner.removeDialog(3);
		owner.finishTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are shown as empty strings. Title and
		// description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cancelListenIfAutoRestartRequested();
		owner.showingTrackInfo = true;
		owner.cancelListenAutoRestartNotification();
		owner.showDialog(2);
	}
}
