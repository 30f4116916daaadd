/*
 * Bound at construction to one item of Audio93497, so every result it reports concerns that item;
 * it reaches the activity through package-visible members.
 */
package com.brisaren.khotabafdalmiya;

/**
 * Passes loaded stream info to the activity and records the URL of selected load errors.
 */
final class Audio93497_HtmlLoadCallback implements HtmlInfoLoader.LoadCallback
{
  final Audio93497 audio;
  final AudioItem item;
  
  Audio93497_HtmlLoadCallback(Audio93497 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    audio.showStreamInfo(item, info);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    switch (errorCode) {
    // default is listed first but still matches only codes other than -3 and -1, because the order
    // of labels in a switch does not change which one runs.
    default: 
      break;
    // Only these two codes keep the URL; all other codes are ignored.
    case -3: 
    case -1: 
      audio.lastBadUrl = url;
    }
  }
}
