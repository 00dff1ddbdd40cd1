package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
						final Audio264250 Audio264250;
						
						TrackInfoErrorRunnable(final Audio264250 Audio264250) {
							this.Audio264250 = Audio264250;
						}
						
						@Override
						public final void run() {
							// Only closes dialog 3 and shows a toast. The track info fields and
							// showingTrackInfo are left as they were.
							Audio264250.removeDialog(3);
							Toast.makeText(Audio264250, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					};
