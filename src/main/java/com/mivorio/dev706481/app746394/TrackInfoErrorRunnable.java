/*
 * A Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
						final Audio264250 owner;
						
						TrackInfoErrorRunnable(final Audio264250 owner) {
							this.owner = owner;
						}
						
						@Override
						public final void run() {
							owner.removeDialog(3);
							Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					};
