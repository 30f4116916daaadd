/*
 * Runnable that ends a failed track info lookup on Audio93493; like the other dialog runnables, it
 * has to run on the main thread.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

final class Audio93493_TrackInfoErrorRunnable implements Runnable {
	final Audio93493 audio;

	Audio93493_TrackInfoErrorRunnable(final Audio93493 audio) {
		this.audio = audio;
	}

	/**
	 * Failure path: the loading dialog is closed and only a long toast is shown; no track info
	 * dialog appears.
	 */
	@Override
	public final void run() {
		// Close the track info loading dialog.
		audio.removeDialog(3);
		// The activity serves as the toast's context, and none of the trackInfo fields change.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
