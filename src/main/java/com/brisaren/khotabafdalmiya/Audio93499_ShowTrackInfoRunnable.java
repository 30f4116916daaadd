/*
 * Runnable that resets Audio93499's track info state to the item's own title and description and
 * opens dialog 2; it touches dialogs, so it has to run on the main thread.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Shows only title and description, blanking every other field so values from a previous track are
 * not shown.
 */
final class Audio93499_ShowTrackInfoRunnable implements Runnable {
	final Audio93499 owner;
	final AudioItem item;

	Audio93499_ShowTrackInfoRunnable(Audio93499 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideRefreshProgress();
		// The list refreshes before the fields are filled.
		this.owner.refreshList();
	// Show the basic information without the track details
	owner.trackInfoTitle = this.item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = this.item.description;
	owner.refreshTrackInfoViews();
	// showingTrackInfo is set before showDialog(2).
	owner.showingTrackInfo = true;
	owner.showDialog(2);
	}

}
