/*
 * Fills the activity's track-info fields from a loaded TrackInfo plus the item's title and
 * description, then refreshes the views and track list and opens dialog 2. A null TrackInfo blanks
 * artist, album and year instead, and the Shoutcast field is always cleared.
 */
package com.brisaren.khotabafdalmiya;

final class TrackInfoLoadCallback 
		implements TrackInfoCallback {
	
	
	// Private fields

	private final Audio93496 activity;
	private final AudioItem audioItem;
	
	
	// Constructors

	TrackInfoLoadCallback(Audio93496 activity, AudioItem audioItem) {

		this.activity = activity;
		
		this.audioItem = audioItem;
	}
	
	
	// TrackInfoCallback implementation
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		activity.removeDialog(3);
		
		activity.hideProgressIndicator();
		
		activity.trackInfoTitle = audioItem.title;
		
		// A null result still opens the dialog, showing only the title and description.
		if (trackInfo != null) {
			
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		
		activity.refreshTrackInfoViews();
		
		activity.showingTrackInfo = true;
		
		// The track list is refreshed after the fields are set, just before the dialog shows.
		activity.refreshTrackList();
		
		activity.showDialog(2);
	}
}
