package com.brisaren.khotabafdalmiya;

/**
 * Shows track info from the AudioItem alone, with artist, album and year left blank.
 */
final class ShowTrackInfoRunnable implements 
		Runnable {
	

	// Private fields
	
	private final Audio93496 activity;

	private final AudioItem audioItem;
	

	// Constructors
	
	ShowTrackInfoRunnable(Audio93496 activity, AudioItem audioItem) {

		this.activity = activity;
		
		this.audioItem = audioItem;
	}
	
	
	// Runnable implementation
	
	@Override
	public final void run() {

		activity.removeDialog(3);
		
		activity.hideProgressIndicator();
		
		// The track list is refreshed here, before the fields below are set.
		activity.refreshTrackList();
		
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		
		activity.refreshTrackInfoViews();
		
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
	}
}
