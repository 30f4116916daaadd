/*
 * Receives an HTML info request's outcome and acts on Audio93495 through its package-visible
 * members.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Callback for one item's HTML info lookup; loaded info goes to the activity along with that item.
 */
final class Audio93495_HtmlLoadCallback implements HtmlInfoLoader.LoadCallback {

	final Audio93495 activity;

	final AudioItem item;

	Audio93495_HtmlLoadCallback(Audio93495 activity, AudioItem item) {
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
		// Only reason codes -3 and -1 store the URL on the activity; any other code is
		// ignored.
		switch (reason) {
			case -3:
			case -1:
				activity.lastBadUrl = url;
			// Cases -3 and -1 fall through into the empty default, which ends the switch.
			default:
		}
	}
}
