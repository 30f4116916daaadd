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
	
	HtmlLoadCallback(Audio93496 activity, AudioItem audioItem) {

		this.activity = activity;
		
		this.audioItem = audioItem;
	}
	

	// HtmlInfoLoader.LoadCallback implementation

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		
		activity.showTrackInfo(audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int reason) {
		
		// Only codes -3 and -1 keep the URL in lastBadUrl. All other codes are dropped.
		switch (reason) {
		
			case -3 :
				
				// Pass through
			case -1 :

				// Keep the URL that failed with these errors
				activity.lastBadUrl = url;
				
				break;
				
			default :
				
				break;
		}
	}

}
