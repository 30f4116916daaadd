/*
 * Fills Audio93502's track info fields from one AudioItem and swaps dialog 3 for dialog 2, hiding
 * the refresh progress and refreshing the list first.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio93502_ShowTrackInfoRunnable implements Runnable {

    Audio93502_ShowTrackInfoRunnable(Audio93502 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
    	// dismiss the track info loading dialog
    	audio.removeDialog(3);
        audio.hideRefreshProgress();
        audio.refreshList();
        // Title and description come from the item, and the other four fields are overwritten with
        // empty strings, so no earlier track's values remain.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // show the track info dialog
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio93502 audio;

}
