/*
 * Runnable that fills Audio93494's track info state from one item and opens the info dialog; it
 * touches dialogs, so it has to run on the main thread.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Opens the info dialog with only the item's title and description; every looked-up field is
 * blank.
 */
final class Audio93494_ShowTrackInfoRunnable implements Runnable {

	final Audio93494 activity;

	final AudioItem item;

	Audio93494_ShowTrackInfoRunnable(Audio93494 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		// The track list is updated before the fields are filled, the reverse of the load
		// callback's order.
		activity.updateTrackList();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		// showingTrackInfo is set before showDialog(2), as in the load callback.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
