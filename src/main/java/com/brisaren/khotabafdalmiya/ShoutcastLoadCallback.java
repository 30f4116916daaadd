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
		public final void onError(String url, int reason)
			{
				// Only reasons -3 and -1 keep the failed URL in owner.lastBadUrl. Other
				// failure codes are dropped.
				switch (reason)
					{
						case -3:
						case -1:
							owner.lastBadUrl = url;
							break;
						default:
							break;
					}
			}
	}
