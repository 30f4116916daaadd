/*
 * Swaps dialog 3 for dialog 2 on the owning Audio93501 and fills the owner's track info fields
 * from the item alone. It holds no state beyond the owner and item given at construction.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are set to
 * empty strings.
 */
final class Audio93501_ShowTrackInfoRunnable implements Runnable
{
    private final Audio93501 owner;
    private final AudioItem item;
    
    Audio93501_ShowTrackInfoRunnable(Audio93501 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    
    @Override
    public final void run()
        {
            // Fermeture de la boîte de dialogue et affichage des informations piste.
            owner.removeDialog(3);
            
            owner.hideRefreshProgress();
            owner.refreshPlaylistView();
                            
            // All six fields are overwritten, so the blanks here replace any values left from an
            // earlier track before the views are refreshed.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        
            owner.refreshTrackInfoViews();
        
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
}
