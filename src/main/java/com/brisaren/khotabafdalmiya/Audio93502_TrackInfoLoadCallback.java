/*
 * Receives the TrackInfo loaded for one AudioItem and shows it in Audio93502's dialog 2. It
 * combines the item's title and description with the result's artist, album and year.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93502_TrackInfoLoadCallback
implements TrackInfoCallback {

    Audio93502_TrackInfoLoadCallback(Audio93502 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
    	// dismiss the track info loading dialog
    	audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if(info != null)
        {
            // Values are copied as they are, so a null field inside a non-null result stays null.
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared for a plain track.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // The list refresh and the showingTrackInfo flag come after all fields are set and before
        // showDialog(2).
        audio.refreshList();
        // show the track info dialog
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio93502 audio;

}
