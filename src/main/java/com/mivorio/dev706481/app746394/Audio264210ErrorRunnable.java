/*
 * Ends a track info lookup that could not start: dialog 3 goes and a long toast reports it, posted
 * from onPrepareDialog when the asset can't be opened.
 */
package com.mivorio.dev706481.app746394;

import android.widget.Toast;

/**
 * Display an error message when unable to get track info
 */
final class Audio264210ErrorRunnable implements Runnable {
	final Audio264210 audio;

	Audio264210ErrorRunnable(Audio264210 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first. Only a long toast follows, and no info dialog opens.
		audio.removeDialog(Audio264210.DIALOG_ID_GETTING_TRACK_INFO);

		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
