/*
 * Turns one item's tag lookup result into Audio93494's track info state and swaps the loading
 * dialog for the info dialog.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Fills the track info fields for one item and opens dialog 2 after dialog 3 is removed.
 */
final class Audio93494_TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio93494 activity;

	final AudioItem item;

	Audio93494_TrackInfoLoadCallback(Audio93494 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		// The refresh spinner is hidden whether or not tags were found.
		activity.hideRefreshProgress();
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blank rather than left
		// over from the previous track.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag lookups carry no stream data, so the stream section stays blank.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// The track list is updated after the fields are set and before dialog 2 opens.
		activity.updateTrackList();
		activity.showDialog(2);
	}
}
