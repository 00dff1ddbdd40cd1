/*
 * Fills dialog 2 with a file's tags once AssetTrackInfoLoader or UrlTrackInfoLoader reports:
 * artist, album and year come from the result, title and description from the item, and the
 * comment section stays hidden.
 */
package com.mivorio.dev706481.app746394;

/**
 * Callback to process the result when we have info to display in the dialog
 */
final class Audio264210TrackInfoCallback implements TrackInfoCallback {
	final Audio264210 audio;
	final AudioItem item;

	Audio264210TrackInfoCallback(Audio264210 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(Audio264210.DIALOG_ID_GETTING_TRACK_INFO);
		audio.endTrackInfoLookup();
		// Open dialog with metadata
		audio.infoTitle = item.title;
		if (result != null) {
			audio.infoArtist = result.artist;
			audio.infoAlbum = result.album;
			audio.infoYear = result.year;
		} else {
			// A null result clears the details so no values remain from an earlier track.
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}

		audio.infoComment = "";
		audio.infoDescription = item.description;

		audio.showInfo();
		// Set before showDialog because onPrepareDialog calls showInfo only while it is true; the
		// showInfo call above covers a dialog 2 that already exists.
		audio.showingTrackInfo = true;
		audio.clearPendingTrackInfoItem();
		audio.showDialog(Audio264210.DIALOG_ID_TRACK_INFO);
	}
}
