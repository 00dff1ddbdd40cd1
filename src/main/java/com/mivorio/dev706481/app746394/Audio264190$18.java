package com.mivorio.dev706481.app746394;

/**
 * Shows dialog 2 with only the track's title and URL; the other fields are cleared.
 */
final class Audio264190$18 implements Runnable {
    final Audio264190 this$0;
    final AudioItem val$track;

    Audio264190$18(Audio264190 p1, AudioItem p2) {
        this.this$0 = p1;
        this.val$track = p2;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio264190.access$5100(this.this$0);
        Audio264190.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$track.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$track.url;
        Audio264190.access$4900(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
