/*
 * Failure path of Audio93498's track info lookup: it closes the loading dialog and shows a long
 * toast, leaving the trackInfo fields untouched.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

final class Audio93498_TrackInfoErrorRunnable implements Runnable {
    final Audio93498 owner;

    Audio93498_TrackInfoErrorRunnable(Audio93498 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
