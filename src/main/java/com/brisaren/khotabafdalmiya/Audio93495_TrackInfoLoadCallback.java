/*
 * Turns one item's tag lookup result into Audio93495's track info state and replaces the loading
 * dialog with the info dialog.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Fills the track info fields for one item and opens dialog 2 once dialog 3 is removed.
 */
final class Audio93495_TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio93495 activity;

	final AudioItem item;

	Audio93495_TrackInfoLoadCallback(Audio93495 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		// The refresh spinner is hidden for every result, null or not.
		activity.hideRefreshProgress();
		activity.trackInfoTitle = item.title;
		// When info is null the dialog still opens, with artist, album and year cleared instead of
		// kept from the last track.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag lookups carry no stream data, so this field is always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// The playlist view refreshes after the fields are set and before dialog 2 opens.
		activity.refreshPlaylistView();
		activity.showDialog(2);
	}
}
