/*
 * Turns one item's tag lookup result into Audio93500's track info state and replaces the loading
 * dialog with the info dialog.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93500_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio93500 owner;
    final AudioItem item;

    Audio93500_TrackInfoLoadCallback(Audio93500 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // The refresh spinner is hidden whether or not tags were found.
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, so the artist, album and year fields are never
        // null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // refreshTrackInfoViews runs after every field is written.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // The list refreshes after the fields are set, just before dialog 2 opens.
        owner.refreshPlaylistView();
        owner.showDialog(2);
    }
}
