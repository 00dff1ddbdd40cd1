package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class Audio264190ErrorRunnable implements Runnable {
    final Audio264190 this$0;

    Audio264190ErrorRunnable(Audio264190 p1) {
        this.this$0 = p1;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
