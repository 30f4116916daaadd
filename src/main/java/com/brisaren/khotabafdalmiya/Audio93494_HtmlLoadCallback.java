/*
 * Receives an HTML info request's outcome and acts on Audio93494 through its package-visible
 * members.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Callback for one item's HTML info lookup; loaded info is handed to the activity together with
 * that item.
 */
final class Audio93494_HtmlLoadCallback implements HtmlInfoLoader.LoadCallback {

	final Audio93494 activity;

	final AudioItem item;

	Audio93494_HtmlLoadCallback(Audio93494 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		// The info is paired with the item captured at construction.
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int reason) {
		// Only reasons -3 and -1 keep the failed URL on the activity; every other reason is
		// ignored.
		switch (reason) {
			case -3:
			case -1:
				activity.lastBadUrl = url;
			// Cases -3 and -1 fall through into the empty default, which simply ends the switch.
			default:
		}
	}
}
