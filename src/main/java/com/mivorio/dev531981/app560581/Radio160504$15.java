/*
 * Receives the stream info result for one item and passes it to the activity's onTrackInfoLoaded;
 * on error code -3 or -1 it keeps the message in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev531981.app560581;

final class Radio160504$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160504 radio160504;
    final AudioItem item;

    Radio160504$15(Radio160504 radio, AudioItem audioItem) {
        radio160504 = radio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        radio160504.onTrackInfoLoaded(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            radio160504.lastBadHtml = s;
    }
}
