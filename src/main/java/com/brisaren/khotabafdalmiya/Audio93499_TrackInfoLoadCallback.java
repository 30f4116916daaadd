/*
 * Callback for one item's tag lookup on Audio93499; it copies the tags into the activity's track
 * info state.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93499_TrackInfoLoadCallback
	implements TrackInfoCallback
{
	final Audio93499 owner;
	final AudioItem item;
	
	Audio93499_TrackInfoLoadCallback(Audio93499 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Removes dialog 3 before showing dialog 2. With null trackInfo, artist, album and year are
	 * blanked so no values from an earlier track remain.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		// The refresh spinner is hidden for every result.
		owner.hideRefreshProgress();
		owner.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared on this path, even when trackInfo is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		// refreshTrackInfoViews runs only after every field is written.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// The list refreshes after the fields are set and before dialog 2 opens.
		owner.refreshList();
		owner.showDialog(2);
	}
}
