/*
 * Runnable for a failed track info lookup on Audio93497.
 */
package com.brisaren.khotabafdalmiya;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info was obtained.
 */
final class Audio93497_TrackInfoErrorRunnable implements Runnable
{
  final Audio93497 audio;
  
  Audio93497_TrackInfoErrorRunnable(Audio93497 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // The trackInfo fields are left as they were; only the loading dialog closes.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
