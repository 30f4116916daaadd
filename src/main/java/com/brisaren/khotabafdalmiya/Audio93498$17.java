package com.brisaren.khotabafdalmiya;

final class Audio93498$17 implements TrackInfoListener {
    final Audio93498 owner;
    final AudioItem item;

    Audio93498$17(Audio93498 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio93498.access$5000(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio93498.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        Audio93498.access$5200(this.owner);
        this.owner.showDialog(2);
    }
}
