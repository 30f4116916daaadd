/*
 * Failure path of Audio93502's track info request: it neither hides the refresh progress nor
 * changes any track info field, and it never opens dialog 2.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

final class Audio93502_TrackInfoErrorRunnable
implements Runnable {

    Audio93502_TrackInfoErrorRunnable(Audio93502 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
    	// dismiss the track info loading dialog
    	audio.removeDialog(3);
        // Shows a long toast in place of the track info dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio93502 audio;

}
