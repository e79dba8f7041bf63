/*
 * Listener tied to one Radio160491 and one AudioItem: stream info is passed with the item to
 * showTrackInfo; errors with cause -3 or -1 keep the returned html in lastBadHtml, and other
 * causes are ignored.
 */
package com.mivorio.dev531981.app560581;

final class Radio160491$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160491 radio;
    final AudioItem item;

    Radio160491$15(final Radio160491 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int cause) {
        if (cause == -3 || cause == -1) {
            radio.lastBadHtml = html;
        }
    }
}
