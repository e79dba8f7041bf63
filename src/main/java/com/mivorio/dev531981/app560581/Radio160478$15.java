package com.mivorio.dev531981.app560581;

/**
 * Passes stream info for this one item back to the activity; errors only keep the returned HTML.
 */
final class Radio160478$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160478 radio;
    final AudioItem item;

    Radio160478$15(Radio160478 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String bad_html, int error) {
        // Only error codes -3 and -1 store the HTML; any other error leaves lastBad7Html unchanged.
        if (error == -3 || error == -1) {
            this.radio.lastBad7Html = bad_html;
        }
    }
}
