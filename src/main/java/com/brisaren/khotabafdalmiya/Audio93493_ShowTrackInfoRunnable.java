/*
 * Runnable that resets Audio93493's track info state from one item and opens the info dialog; it
 * touches dialogs and views, so it has to run on the main thread.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Fallback that shows the item's own title and description, with every other track field blanked.
 */
final class Audio93493_ShowTrackInfoRunnable implements Runnable {
	final Audio93493 audio;
	final AudioItem item;

	Audio93493_ShowTrackInfoRunnable(
		final Audio93493 audio,
		final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 shows the loading state, dialog 2 the track info.
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		// Here refreshPlaylistView() runs before the fields are filled, unlike the loaded-info path.
		audio.refreshPlaylistView();
		// Every field is written before refreshTrackInfoViews and showDialog(2), so the dialog
		// never shows values left from an earlier track.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		// showingTrackInfo is set before showDialog(2), the same order the load callback keeps.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
