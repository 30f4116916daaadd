/*
 * Receives the tag lookup result for one item, turns it into Audio93493's track info state, and
 * then swaps the loading dialog for the info dialog.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93493_TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio93493 audio;
	final AudioItem item;

	Audio93493_TrackInfoLoadCallback(
		final Audio93493 audio,
		final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Replaces the loading dialog with the track info dialog. A null info blanks artist, album and
	 * year to empty strings rather than null.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		// Dialog 3 shows the loading state, dialog 2 the track info.
		audio.removeDialog(3);
		// The refresh spinner is hidden whether or not tags were found.
		audio.hideRefreshProgress();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Tag lookups carry no stream data, so the stream section is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are filled before refreshTrackInfoViews(), and showingTrackInfo is set before dialog
		// 2 is shown.
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		// The playlist view is refreshed only after all fields are set, which is the reverse of
		// the fallback runnable's order.
		audio.refreshPlaylistView();
		audio.showDialog(2);
	}
}
