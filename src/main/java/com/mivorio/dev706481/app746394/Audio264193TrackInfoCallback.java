/*
 * A track-info callback for one AudioItem: it closes the progress dialog and clears the lookup,
 * then fills the details of Audio264193, taking artist, album and year from the TrackInfo, and
 * shows the track-info dialog.
 */
package com.mivorio.dev706481.app746394;

final class Audio264193TrackInfoCallback implements TrackInfoCallback
{
    final Audio264193 audio;
    final AudioItem item;

    Audio264193TrackInfoCallback(Audio264193 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(Audio264193.DIALOG_ID_GETTING_TRACK_INFO);
        audio.clearInfoLookup();
        audio.detailTitle = item.title;
        // A null info still opens the dialog, with blank artist, album and year and with only the
        // item's title and description filled in.
        if (info != null)
        {
            audio.detailArtist = info.artist;
            audio.detailAlbum = info.album;
            audio.detailYear = info.year;
        } else
        {
            audio.detailArtist = "";
            audio.detailAlbum = "";
            audio.detailYear = "";
        }
        audio.detailComment = "";
        audio.detailDescription = item.description;
        // Fields are applied before clearPendingDetailsItem and showDialog.
        audio.applyDetailFields();
        audio.showingDetails = true;
        audio.clearPendingDetailsItem();
        audio.showDialog(Audio264193.DIALOG_ID_TRACK_INFO);
    }
}
