/*
 * Fallback for a track whose info cannot be fetched. It closes progress dialog 3, ends the lookup
 * and clears the pending item, then fills the outer fields from the item alone.
 */
package com.mivorio.dev706481.app746394;

/**
 * Shows dialog 2 with only the track's title and URL; the other fields are cleared.
 */
final class Audio264190RefreshRunnable implements Runnable {
    final Audio264190 outer;
    final AudioItem item;

    Audio264190RefreshRunnable(Audio264190 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.endTrackInfoLookup();
        this.outer.clearPendingTrackInfoItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        // The description field receives the track's URL. The scroll is reset before the flag is
        // set and dialog 2 is opened.
        this.outer.trackInfoDescription = this.item.url;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
