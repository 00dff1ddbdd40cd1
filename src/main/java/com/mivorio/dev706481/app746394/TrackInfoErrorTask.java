package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio264260 owner;

	TrackInfoErrorTask(Audio264260 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes the progress dialog and shows only a toast; the info dialog is not opened.
		owner.removeDialog(Audio264260.METADATA_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
