/*
 * A Runnable that closes the progress dialog, clears the lookup, fills the details of Audio264193
 * with the item's title and description and blanks for the other fields, and then shows the
 * track-info dialog.
 */
package com.mivorio.dev706481.app746394;

final class Audio264193RefreshRunnable
    implements Runnable
{
	final Audio264193 audio;
	final AudioItem item;

	Audio264193RefreshRunnable(Audio264193 audio, AudioItem item)
    {
	    this.audio = audio;
	    this.item = item;
    }

	@Override
	public final void run()
    {
	    audio.removeDialog(Audio264193.DIALOG_ID_GETTING_TRACK_INFO);
	    audio.clearInfoLookup();
	    // Here clearPendingDetailsItem runs before the fields are set.
	    audio.clearPendingDetailsItem();
	    audio.detailTitle = item.title;
	    audio.detailArtist = "";
	    audio.detailAlbum = "";
	    audio.detailYear = "";
	    audio.detailComment = "";
	    audio.detailDescription = item.description;
	    audio.applyDetailFields();
	    audio.showingDetails = true;
	    audio.showDialog(Audio264193.DIALOG_ID_TRACK_INFO);
    }
}
