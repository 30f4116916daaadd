/*
 * Bound to one item at construction; the Audio93499 members it touches are package-visible, so it
 * has to share their package.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Passes results of HtmlInfoLoader back to the owning Audio93499.
 */
final class Audio93499_HtmlLoadCallback implements HtmlInfoLoader.LoadCallback {
		final Audio93499 owner;
		final AudioItem item;

		Audio93499_HtmlLoadCallback(Audio93499 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}		
		
		@Override
		public final void onInfoLoaded(ShoutcastInfo info)
		{
			// The result is paired with the captured item, not with one chosen later.
			owner.showTrackInfo(this.item, info);
		}
		
		@Override
		public final void onError(String url, int reason)
		{
			// Only failure codes -3 and -1 keep the url in lastBadUrl; others drop it.
			switch (reason)
			{
				// keep the url for these failure codes
				case -3:
				case -1:
				{
					this.owner.lastBadUrl = url;
					break;
				}
				default:
					break;
			}
		}
}
