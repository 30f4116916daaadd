/*
 * Receives the TrackInfo loaded for one AudioItem and shows it in dialog 2 of the owning
 * Audio93501. Title and description come from the item, and artist, album and year come from the
 * loaded result.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93501_TrackInfoLoadCallback implements TrackInfoCallback
{
    private final Audio93501 owner;
    private final AudioItem item;
    
    Audio93501_TrackInfoLoadCallback(Audio93501 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			owner.removeDialog(3);
			
			owner.hideRefreshProgress();
			
			owner.trackInfoTitle = item.title;
			// If no track info was loaded, artist, album and year become empty strings, never
			// null.
			if (trackInfo != null)
				{
					// Values of a non-null result are copied as they are, so a null field inside
					// the result stays null.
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
			// The Shoutcast field is always cleared on this path.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoViews();
			
			// Unlike the runnable, the playlist view is refreshed here after the fields are set
			// and the flag is raised, just before showDialog(2).
			owner.showingTrackInfo = true;
			
			// Affiche la boîte de dialogue des informations piste.
			owner.refreshPlaylistView();
			owner.showDialog(2);
		}
}
