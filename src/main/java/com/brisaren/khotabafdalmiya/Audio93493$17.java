package com.brisaren.khotabafdalmiya;

final class Audio93493$17 implements TrackInfoCallback {
	@SuppressWarnings("unused")
	final Audio93493 audio;
	final AudioItem item;

	@SuppressWarnings("unused")
	Audio93493$17(
		final Audio93493 audio,
		final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Replaces the loading dialog with the track info dialog. A null info blanks artist, album and
	 * genre to empty strings rather than null.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		// Dialog 3 shows the loading state, dialog 2 the track info.
		audio.removeDialog(3);
		audio.dismissTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoGenre = info.genre;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		// All fields are filled before applyTrackInfo(), and showingTrackInfo is set before dialog
		// 2 is shown.
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.onTrackInfoReady();
		audio.showDialog(2);
	}
}
