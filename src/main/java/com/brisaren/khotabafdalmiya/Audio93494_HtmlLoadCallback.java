package com.brisaren.khotabafdalmiya;

/**
 * Callback for one item's HTML info lookup; loaded info is handed to the activity together with
 * that item.
 */
final class Audio93494_HtmlLoadCallback implements HtmlInfoLoader.LoadCallback {

	final Audio93494 activity;

	final AudioItem item;

	Audio93494_HtmlLoadCallback(Audio93494 arg0, AudioItem arg1) {
		activity = arg0;
		item = arg1;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int result) {
		// Only result codes -3 and -1 keep the returned HTML on the activity; every other code is
		// ignored.
		switch (result) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
			default:
		}
	}
}
