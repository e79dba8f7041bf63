/*
 * Stream-info callback bound to one AudioItem: a result goes to radio.showStreamInfo, and an error
 * message is kept in lastErrorText only for codes -3 and -1, others being dropped.
 */
package com.mivorio.dev531981.app560581;

final class Radio160498$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160498 radio;
    final AudioItem item;

    Radio160498$15(Radio160498 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showStreamInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            radio.lastErrorText = s;
        }
    }
}
