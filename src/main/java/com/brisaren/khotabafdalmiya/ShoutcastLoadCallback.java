package com.brisaren.khotabafdalmiya;

/**
 * Hands the loaded Shoutcast info for this item on to its owner.
 */
final class ShoutcastLoadCallback implements HtmlInfoLoader.LoadCallback
{
		private final Audio93501 owner;
		private final AudioItem item;
		
		ShoutcastLoadCallback(Audio93501 owner, AudioItem item)
			{
				this.owner = owner;
				this.item = item;
			}
			
		@Override
		public final void onInfoLoaded(ShoutcastInfo info)
			{
				owner.showTrackInfoDialog(
						item, info
					);
			}
		
		@Override
		public final void onError(String invalidHtml, int reason)
			{
				// Only reasons -3 and -1 keep the rejected HTML in owner.lastBadHtml. Other
				// failure codes are dropped.
				switch (reason)
					{
						case -3:
						case -1:
							owner.lastBadHtml = invalidHtml;
							break;
						default:
							break;
					}
			}
	}
