package com.brisaren.khotabafdalmiya;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are set to
 * empty strings.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    private final Audio93501 owner;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(Audio93501 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
    
    @Override
    public final void run()
        {
            // Fermeture de la boîte de dialogue et affichage des informations piste.
            owner.removeDialog(3);
            
            Audio93501.access$5000(owner);
            Audio93501.access$5200(owner);
                            
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        
            Audio93501.access$4800(owner);
        
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
}
