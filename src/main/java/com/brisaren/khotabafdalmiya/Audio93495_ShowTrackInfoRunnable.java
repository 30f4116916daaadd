/*
 * Runnable that rebuilds Audio93495's track info state from one item and opens dialog 2; it
 * touches dialogs, so it has to run on the main thread.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Shows the info dialog with only the item's title and description; all looked-up fields are
 * blank.
 */
final class Audio93495_ShowTrackInfoRunnable implements Runnable {

	final Audio93495 activity;

	final AudioItem item;

	Audio93495_ShowTrackInfoRunnable(Audio93495 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		// The playlist view refreshes before the fields are filled.
		activity.refreshPlaylistView();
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
