/*
 * Failure path of Audio93500's track info lookup: the loading dialog closes and a long toast says
 * that no info could be found.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

final class Audio93500_TrackInfoErrorRunnable implements Runnable {
    final Audio93500 owner;

    Audio93500_TrackInfoErrorRunnable(Audio93500 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first; no track info fields change.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
