/*
 * Removes Audio264163's track-info progress dialog, then reports in a long toast that the track
 * info could not be got.
 */
package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class Audio264163ErrorRunnable
    implements Runnable
{
    final Audio264163 outer;
	
	Audio264163ErrorRunnable(Audio264163 audio) {
		this.outer = audio;
	}
	
	@Override
	public final void run() {
	
		outer.removeDialog(Audio264163.DIALOG_ID_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
