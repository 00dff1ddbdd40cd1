package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio264260 owner;

	TrackInfoErrorTask(Audio264260 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows only a toast; dialog 2 is not opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
