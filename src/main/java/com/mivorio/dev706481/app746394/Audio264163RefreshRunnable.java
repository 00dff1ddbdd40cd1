/*
 * Fills Audio264163's track-info fields from the item alone, taking its title and description and
 * leaving every other field blank, then shows the info dialog in place of the progress dialog.
 */
package com.mivorio.dev706481.app746394;

final class Audio264163RefreshRunnable
    implements Runnable
{
    final Audio264163 outer;
	final AudioItem item;
	
	Audio264163RefreshRunnable(Audio264163 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
	
		// Same fields as a lookup with no info.
		outer.removeDialog(Audio264163.DIALOG_ID_GETTING_TRACK_INFO);
		outer.endTrackInfoLookup();
		outer.clearPendingTrackInfoItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		// The scroll reset and flag come before showDialog, which opens with these values.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio264163.DIALOG_ID_TRACK_INFO);
	}
}
