/*
 * Hands a Resolver result for one AudioItem to the radio's showTrackInfo, and on an error only
 * stores the HTML for error types -3 and -1.
 */
package com.mivorio.dev531981.app560581;

final class Radio160484$15 implements Resolver.ResultListener {
    final Radio160484 radio;
    final AudioItem item;

    Radio160484$15(Radio160484 radio2, AudioItem item2) {
        this.radio = radio2;
        this.item = item2;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Any other error type is ignored.
        if (errorType == -3 || errorType == -1) {
            this.radio.lastBadHtml = html;
        }
    }

}
