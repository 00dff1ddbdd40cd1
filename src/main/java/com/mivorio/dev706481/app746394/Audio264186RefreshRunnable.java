/*
 * Fallback path for an item with no usable info. It closes the progress dialog, ends the lookup
 * and clears the pending item, then fills the outer info fields from the item alone and opens the
 * info dialog.
 */
package com.mivorio.dev706481.app746394;

/**
 * Shows the info dialog for the item with only title and path filled; every other field is empty.
 */
final class Audio264186RefreshRunnable implements Runnable {
    final Audio264186 outer;
    final AudioItem item;

    Audio264186RefreshRunnable(Audio264186 audio, AudioItem audioItem)
    {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio264186.DIALOG_ID_GETTING_TRACK_INFO);
        outer.endTrackInfoLookup();
        outer.clearPendingTrackInfoItem();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.url;
        // The view is refreshed first, and only then is infoReady set and the dialog shown, so the
        // dialog opens on the values just written.
        outer.updateTrackInfoView();
        outer.infoReady = true;
        outer.showDialog(Audio264186.DIALOG_ID_TRACK_INFO);
    }
}
