/*
 * Turns a tag lookup's result for one captured item into the outer activity's info dialog. The
 * progress dialog is removed and the lookup ended first. Then the title and path come from the
 * item, and artist, album and genre come from the result. The comment is always emptied.
 */
package com.mivorio.dev706481.app746394;

/**
 * Fills the outer object's info fields for the captured item, then shows dialog 2 after removing
 * dialog 3.
 */
final class Audio264186TrackInfoCallback implements TrackInfoCallback {
    final Audio264186 outer;
    final AudioItem item;

    Audio264186TrackInfoCallback(Audio264186 audio, AudioItem audioItem)
    {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(Audio264186.DIALOG_ID_GETTING_TRACK_INFO);
        outer.endTrackInfoLookup();
        outer.infoTitle = item.title;
        // Null track info still opens the dialog, with artist, album and genre left empty.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.url;
        outer.updateTrackInfoView();
        // infoReady is set only after every info field has been filled.
        outer.infoReady = true;
        // The pending item is cleared after every field and the ready flag are set, just before
        // showDialog opens the info dialog.
        outer.clearPendingTrackInfoItem();
        outer.showDialog(Audio264186.DIALOG_ID_TRACK_INFO);
    }
}
