/*
 * Turns one item's tag lookup result into Audio93498's track info state, then swaps the loading
 * dialog for the info dialog.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93498_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio93498 owner;
    final AudioItem item;

    Audio93498_TrackInfoLoadCallback(Audio93498 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.hideProgressIndicator();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving an earlier track's
        // values.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Tag lookups carry no stream data, so this field is always blank.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // The playlist view refreshes after the fields are set and before dialog 2 opens.
        this.owner.refreshPlaylistView();
        this.owner.showDialog(2);
    }
}
