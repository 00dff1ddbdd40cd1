package com.mivorio.dev706481.app746394;

final class Audio264190$17 implements TrackInfoCallback {
    final Audio264190 this$0;
    final AudioItem val$track;

    Audio264190$17(Audio264190 p1, AudioItem p2) {
        this.this$0 = p1;
        this.val$track = p2;
    }

    @Override
    public final void onTrackInfo(TrackInfo o) {
        this.this$0.removeDialog(3);
        Audio264190.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$track.title;
        TrackInfo ti = o;
        // A null result leaves artist, album and year empty and not null.
        if (ti == null) {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        } else {
            this.this$0.infoArtist = ti.artist;
            this.this$0.infoAlbum = ti.album;
            this.this$0.infoYear = ti.year;
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$track.url;
        Audio264190.access$4900(this.this$0);
        // Marked ready before dialog 2 is shown; dialog 3 was removed first.
        this.this$0.trackInfoReady = true;
        Audio264190.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
