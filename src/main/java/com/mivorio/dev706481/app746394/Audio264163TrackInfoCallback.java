/*
 * Shows the tags read for a file item in Audio264163's info dialog. The progress dialog is removed
 * first. Title and description come from the item, and artist, album and year come from the tags.
 * The status field stays empty.
 */
package com.mivorio.dev706481.app746394;

final class Audio264163TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio264163 outer;
    
	final AudioItem item;
	
	Audio264163TrackInfoCallback(Audio264163 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
	
		outer.removeDialog(Audio264163.DIALOG_ID_GETTING_TRACK_INFO);
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		
		if (info != null) {
		
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			// A null info blanks artist, album and year so values from an earlier track don't
			// remain.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// Files carry no stream status, so the Shoutcast field is always blank here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		
		// The pending item is cleared only after every field is set, just before the dialog opens.
		outer.clearPendingTrackInfoItem();
		
		outer.showDialog(Audio264163.DIALOG_ID_TRACK_INFO);
	}
}
