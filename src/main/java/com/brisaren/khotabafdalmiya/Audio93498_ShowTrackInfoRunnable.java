/*
 * Fallback that opens Audio93498's track info dialog from the item alone. Artist, album, year and
 * stream text are blanked so nothing from an earlier track shows.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93498_ShowTrackInfoRunnable implements Runnable {
    final Audio93498 owner;
    final AudioItem item;

    Audio93498_ShowTrackInfoRunnable(Audio93498 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideProgressIndicator();
        // The playlist view refreshes before the fields are filled.
        this.owner.refreshPlaylistView();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        // showingTrackInfo is set before showDialog(2), the same order the load callback keeps.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
