/*
 * Forwards an HtmlInfoLoader result to Audio93502: loaded ShoutcastInfo is passed with the item to
 * showTrackInfo, and errors touch only lastBadUrl.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93502_HtmlLoadCallback
implements HtmlInfoLoader.LoadCallback {

    Audio93502_HtmlLoadCallback(Audio93502 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onInfoLoaded(ShoutcastInfo sinfo)
    {
        audio.showTrackInfo(item, sinfo);
    }

    @Override
    public final void onError(String url, int reason)
    {
        // Only codes -3 and -1 store the failed URL in lastBadUrl; every other code is
        // ignored.
        switch(reason)
        {
        // Each matching failure overwrites lastBadUrl, so it holds only the most recent such URL.
        case -3:
        case -1: 
            audio.lastBadUrl = url;
            // fall through

        default:
            return;
        }
    }

    final AudioItem item;
    final Audio93502 audio;

}
