/*
 * Stream-info listener for one captured item: results go to the Radio160508 instance's
 * checkStreamInfo, and the HTML from some errors is kept on it.
 */
package com.mivorio.dev531981.app560581;

final class Radio160508$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160508 radio;
    final AudioItem item;

    Radio160508$15(Radio160508 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.checkStreamInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 store the HTML, overwriting any earlier lastBadHtml; every other
        // error code is ignored.
        if (responseCode == -3
                || responseCode == -1) {
            radio.lastBadHtml = html;
        }

    }
}
