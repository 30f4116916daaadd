/*
 * Runnable that rebuilds Audio93497's track info state from one item; it touches dialogs and
 * views, so it has to run on the main thread.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Shows track info from the item alone, with artist, album, year and stream info left empty.
 */
final class Audio93497_ShowTrackInfoRunnable implements Runnable
{
  final Audio93497 audio;
  final AudioItem item;
  
  Audio93497_ShowTrackInfoRunnable(Audio93497 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    
    audio.hideRefreshProgress();
    
    // The playlist is shown before the fields are filled.
    audio.showPlaylist();
    
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    // refreshTrackInfoViews runs only after every field is written.
    audio.refreshTrackInfoViews();
    
    audio.showingTrackInfo = true;
    // Opened only after the fields are set, since the dialog displays them.
    audio.showDialog(2);
  }
}
