package com.mivorio.dev706481.app746394;

final class Audio264190TrackInfoCallback implements TrackInfoCallback {
    final Audio264190 this$0;
    final AudioItem val$track;

    Audio264190TrackInfoCallback(Audio264190 p1, AudioItem p2) {
        this.this$0 = p1;
        this.val$track = p2;
    }

    @Override
    public final void onTrackInfo(TrackInfo o) {
        this.this$0.removeDialog(3);
        this.this$0.removeObserver();
        this.this$0.trackInfoTitle = this.val$track.title;
        TrackInfo ti = o;
        // A null result leaves artist, album and year empty and not null.
        if (ti == null) {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        } else {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.url;
        this.this$0.updateTrackInfoView();
        // Marked ready before dialog 2 is shown; dialog 3 was removed first.
        this.this$0.showingTrackInfo = true;
        this.this$0.addObserver();
        this.this$0.showDialog(2);
    }
}
