/*
 * Listener for a StreamInfoTask: loaded info goes, together with the captured item, to
 * Radio160487.access$3100, and for failure codes -3 and -1 the HTML is kept in lastBadHtml.
 */
package com.mivorio.dev531981.app560581;

final class Radio160487$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160487 radio;
    final AudioItem item;
    
    Radio160487$15(final Radio160487 this$0, final AudioItem item) {
        super();
        this.radio = this$0;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(StreamInfo info) {
        Radio160487.access$3100(radio, item, info);
    }

    @Override
    public final void onFailure(String html, final int n) {
        switch (n) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            // Any other failure code leaves lastBadHtml unchanged.
            default:
                break;
        }
    }
}
