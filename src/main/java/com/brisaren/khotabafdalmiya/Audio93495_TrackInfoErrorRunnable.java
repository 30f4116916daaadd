/*
 * Runnable for a failed track info lookup on Audio93495.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class Audio93495_TrackInfoErrorRunnable implements Runnable {

	final Audio93495 activity;

	Audio93495_TrackInfoErrorRunnable(Audio93495 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Only the loading dialog closes; the trackInfo fields keep their old values.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
