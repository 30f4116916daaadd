/*
 * Adapter between HtmlInfoLoader and Audio93500, created for one item; it reaches the activity
 * through package-visible members.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93500_HtmlLoadCallback implements HtmlInfoLoader.LoadCallback {
    final Audio93500 owner;
    final AudioItem item;

    Audio93500_HtmlLoadCallback(Audio93500 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * This always uses the item captured at construction.
     */
    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        // The stream result goes to showStreamInfo together with that item.
        owner.showStreamInfo(item, shoutcastInfo);
    }

    /**
     * Any other code is ignored and leaves lastBadUrl unchanged.
     */
    @Override
    public final void onError(String url, int reason) {
        // Only error codes -3 and -1 keep their url.
        switch (reason) {
            case -3:
            case -1:
                owner.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
