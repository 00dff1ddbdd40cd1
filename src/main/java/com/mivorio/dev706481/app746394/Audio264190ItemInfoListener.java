package com.mivorio.dev706481.app746394;

final class Audio264190ItemInfoListener implements InfoLookupTask.ResultCallback {
    final Audio264190 this$0;
    final AudioItem val$track;

    Audio264190ItemInfoListener(Audio264190 p1, AudioItem p2) {
        this.this$0 = p1;
        this.val$track = p2;
    }

    @Override
    public final void onResult(AudioItemInfo result) {
        // Passes the captured track along with the result.
        this.this$0.showTrackInfo(this.val$track, result);
    }

    @Override
    public final void onError(String errorDescription, int errorCode) {
        // Only codes -3 and -1 keep the error description; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = errorDescription;
                break;
        }
    }
}
