/*
 * Callback for one item's tag lookup on Audio93497.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Fills the track info fields from the lookup result, then refreshes the list and shows dialog 2.
 */
final class Audio93497_TrackInfoLoadCallback implements TrackInfoCallback
{
  final Audio93497 audio;
  final AudioItem item;
  
  Audio93497_TrackInfoLoadCallback(Audio93497 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    
    // The refresh spinner is hidden for every result, null or not.
    audio.hideRefreshProgress();
    
    audio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty; the title and description always come
    // from the item.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Tag lookups carry no stream data, so this field is always blank here.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    audio.refreshTrackInfoViews();
    
    audio.showingTrackInfo = true;
    
    // The playlist is shown after the fields are set, just before the dialog.
    audio.showPlaylist();
    // Shown last, after every field is filled.
    audio.showDialog(2);
  }
}
