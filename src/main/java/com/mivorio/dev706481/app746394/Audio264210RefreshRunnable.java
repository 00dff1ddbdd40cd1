/*
 * Shows dialog 2 from the item alone, after removing dialog 3 and ending the lookup; used when a
 * stream's URL last failed and when its status comes back null or empty.
 */
package com.mivorio.dev706481.app746394;

/**
 * Displays the info dialog without any track details
 */
final class Audio264210RefreshRunnable implements Runnable {
	final Audio264210 audio;
	final AudioItem item;

	Audio264210RefreshRunnable(Audio264210 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio264210.DIALOG_ID_GETTING_TRACK_INFO);
		audio.endTrackInfoLookup();
		audio.clearPendingTrackInfoItem();
		audio.infoTitle = item.title;
		// The details are cleared so the dialog shows only this item's title and description, with
		// nothing left from an earlier track.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;

		audio.showInfo();
		// Set before showDialog, because onPrepareDialog fills dialog 2 only while this flag is
		// true.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio264210.DIALOG_ID_TRACK_INFO);
	}
}
