/*
 * Turns a file tag lookup's result for the captured item into dialog 2. The progress dialog is
 * removed and the lookup ended. Title and description come from the item, with the description set
 * to its URL. Artist, album and year come from the result, and the shoutcast field is always
 * cleared.
 */
package com.mivorio.dev706481.app746394;

final class Audio264190TrackInfoCallback implements TrackInfoCallback {
    final Audio264190 outer;
    final AudioItem item;

    Audio264190TrackInfoCallback(Audio264190 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.endTrackInfoLookup();
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty and not null.
        if (info == null) {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        } else {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.url;
        this.outer.resetTrackInfoScroll();
        // Marked ready before dialog 2 is shown; dialog 3 was removed first.
        this.outer.showingTrackInfo = true;
        // The pending item is cleared only after every field and the flag are set, right before
        // showDialog.
        this.outer.clearPendingTrackInfoItem();
        this.outer.showDialog(2);
    }
}
