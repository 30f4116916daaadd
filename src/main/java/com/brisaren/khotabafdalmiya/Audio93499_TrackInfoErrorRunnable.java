/*
 * Failure handler of Audio93499's track info lookup, run as a Runnable.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

final class Audio93499_TrackInfoErrorRunnable implements Runnable {
	final Audio93499 owner;

	/*package*/
	Audio93499_TrackInfoErrorRunnable(Audio93499 owner)
	{
		this.owner = owner;
	}
	
		/**
		 * Removes dialog 3 and shows a long toast in place of track info.
		 */
		@Override
		public final void run() {
			this.owner.removeDialog(3);
			// The trackInfo fields keep their old values; only the loading dialog goes.
			Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
}
