/*
 * Receives the outcome of a stream info download for one audio item: a result opens radio's track
 * info dialog for that item, and error codes -3 and -1 record the failing URL in
 * radio.lastBadPage.
 */
package com.mivorio.dev531981.app560581;

/** Callbacks for the stream info download. */
final class Radio160490$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160490 radio;
    final AudioItem item;

    Radio160490$15(final Radio160490 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo result) {
        radio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(final String URL, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadPage = URL;
                break;
        }
    }
}
