package com.brisaren.khotabafdalmiya;

/**
 * Passes HtmlInfoLoader results for one AudioItem to the Audio93496 activity.
 */
final class HtmlLoadCallback implements
		HtmlInfoLoader.LoadCallback {
	

	// Private fields

	private final Audio93496 activity;
	private final AudioItem audioItem;


	// Constructors
	
	HtmlLoadCallback(Audio93496 miniAudioPlayerActivity, AudioItem audioItem) {

		this.activity = miniAudioPlayerActivity;
		
		this.audioItem = audioItem;
	}
	

	// HtmlInfoLoader.LoadCallback implementation

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		
		activity.showTrackInfo(audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int reason) {
		
		// Only codes -3 and -1 keep the received HTML in lastBadHtml. All other codes are dropped.
		switch (reason) {
		
			case -3 :
				
				// Pass through
			case -1 :

				// Keep the HTML received for these errors
				activity.lastBadHtml = html;
				
				break;
				
			default :
				
				break;
		}
	}

}
