/*
 * Passes the result of a stream info lookup back to its owner: a successful result is shown for
 * the stored item, and the error text is kept only for two specific codes.
 */
package com.mivorio.dev531981.app560581;

// anonymous listener for the result of a track info lookup
final class Radio160492$15
        implements StreamInfoTask.DownloadListener2 {

    Radio160492$15(Radio160492 radio160492, AudioItem audioitem) {
        owner = radio160492;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo loadresult) {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    final Radio160492 owner;
    final AudioItem item;
}
