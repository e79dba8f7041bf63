/*
 * Relays the result of a stream-info download for one AudioItem to the Radio160509 activity. A
 * success becomes track info, and an error may record its message.
 */
package com.mivorio.dev531981.app560581;

final class Radio160509ResultListener implements StreamInfoTask.DownloadListener2 {
    final        Radio160509    activity;
    final        AudioItem      item;

    Radio160509ResultListener(Radio160509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // Pairs the result with the item captured at construction.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Any other code leaves lastBadHtml
        // unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }

    }
}
