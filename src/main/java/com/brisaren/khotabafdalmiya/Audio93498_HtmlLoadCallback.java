/*
 * Receives an HTML info request's outcome for one item and reports it to Audio93498: loaded info
 * opens that item's track info dialog, and codes -3 and -1 store the URL in lastFailedUrl.
 */
package com.brisaren.khotabafdalmiya;

final class Audio93498_HtmlLoadCallback implements HtmlInfoLoader.LoadCallback {
    final Audio93498 owner;
    final AudioItem item;

    Audio93498_HtmlLoadCallback(Audio93498 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Every other code leaves lastFailedUrl as it was.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo result) {
        this.owner.showTrackInfoDialog(this.item, result);
    }
}
