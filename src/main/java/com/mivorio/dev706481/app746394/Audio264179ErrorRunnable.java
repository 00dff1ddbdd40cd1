/*
 * Removes Audio264179's track-info progress dialog, then reports in a long toast that the track
 * info could not be got.
 */
package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class Audio264179ErrorRunnable
    implements Runnable
{
    final Audio264179 outer;
	
	Audio264179ErrorRunnable(Audio264179 audio) {
		this.outer = audio;
	}
	
	@Override
	public final void run() {
	
		outer.removeDialog(Audio264179.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
