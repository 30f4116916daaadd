package com.brisaren.khotabafdalmiya;

final class Audio93502_HtmlLoadCallback
implements HtmlInfoLoader.LoadCallback {

    Audio93502_HtmlLoadCallback(Audio93502 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}


	@Override
	public final void onInfoLoaded(ShoutcastInfo sinfo)
    {
        audio.showTrackInfo(item, sinfo);
    }

    @Override
    public final void onError(String html, int error)
    {
        // Only codes -3 and -1 store the returned HTML in lastBadHtml; every other code is
        // ignored.
        switch(error)
        {
        case -3:
        case -1: 
            audio.lastBadHtml = html;
            // fall through

        default:
            return;
        }
    }

    final AudioItem item;
    final Audio93502 audio;

}
