/*
 * Failure path of Audio93501's track info request: unlike the success paths, it leaves the refresh
 * progress and the owner's track info fields untouched and never opens dialog 2.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio93501_TrackInfoErrorRunnable implements Runnable
{
    private final Audio93501 owner;
    
    Audio93501_TrackInfoErrorRunnable(Audio93501 owner)
        {
            this.owner = owner;
        }
    
	@Override
	public final void run()
		{
			owner.removeDialog(
				3
			);
			// Afficher un message toast
			Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
            ).show();
		}
}
