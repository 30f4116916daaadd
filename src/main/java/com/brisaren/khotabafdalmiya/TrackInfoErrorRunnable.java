/*
 * A Runnable that removes dialog 3 from the activity, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements 
		Runnable {
	

	// Private field
	
	private final Audio93496 activity;
	

	// Constructors
	
	TrackInfoErrorRunnable(Audio93496 activity) {

		this.activity = activity;
	}
	
	
	// Runnable implementation
	
	@Override
	public final void run() {
		
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
