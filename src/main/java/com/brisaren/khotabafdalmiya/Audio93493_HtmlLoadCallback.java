/*
 * Receives the outcome of an HTML info request and acts on Audio93493 through its package-visible
 * fields and methods, so it has to live in the same package.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Load callback bound to one audio item: it shows the track info dialog for a selected track and
 * records URLs that fail.
 */
final class Audio93493_HtmlLoadCallback implements HtmlInfoLoader.LoadCallback {
	final Audio93493 audio;
	final AudioItem item;

	Audio93493_HtmlLoadCallback(
		final Audio93493 audio,
		final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo info) {
		// The result is paired with the item captured at construction, not with whatever item the
		// activity is handling when the callback arrives.
		audio.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(final String url, final int status) {
		switch (status) {
		    // Statuses -3 and -1 both record the URL; every other status is ignored.
		    case -3:
		    case -1:
				// Remember the URL that failed to load.
				audio.lastBadUrl = url;
				break;
		    default:
				break;
		}
	}
}
