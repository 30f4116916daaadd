/*
 * Fallback that opens Audio93500's track info dialog from the item's own title and description,
 * with every looked-up field blank so no earlier track's values remain.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93500_ShowTrackInfoRunnable implements Runnable {
    final Audio93500 owner;
    final AudioItem item;

    Audio93500_ShowTrackInfoRunnable(Audio93500 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same sequence as the lookup callback, but artist, album and year are always empty here.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        // The list is refreshed here before the fields are set.
        owner.refreshPlaylistView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // showingTrackInfo is set before showDialog(2).
        owner.showDialog(2);
    }
}
