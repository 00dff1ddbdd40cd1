package com.mivorio.dev706481.app746394;

/**
 * Shows dialog 2 with only the track's title and URL; the other fields are cleared.
 */
final class Audio264190RefreshRunnable implements Runnable {
    final Audio264190 this$0;
    final AudioItem val$track;

    Audio264190RefreshRunnable(Audio264190 p1, AudioItem p2) {
        this.this$0 = p1;
        this.val$track = p2;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.removeObserver();
        this.this$0.addObserver();
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.url;
        this.this$0.updateTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
