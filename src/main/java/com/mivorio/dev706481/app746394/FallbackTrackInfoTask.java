/*
 * Shows a track-info dialog built only from the item's own title and description. It closes the
 * metadata dialog, ends the owner's pending lookup, blanks the artist, album, year and shoutcast
 * fields, resets the scroll position and then opens the info dialog.
 */
package com.mivorio.dev706481.app746394;

final class FallbackTrackInfoTask implements Runnable {
	final Audio264260 owner;
	final AudioItem item;

	FallbackTrackInfoTask(Audio264260 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio264260.METADATA_DIALOG);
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
		owner.showDialog(Audio264260.TRACK_INFO_DIALOG);
	}
}
