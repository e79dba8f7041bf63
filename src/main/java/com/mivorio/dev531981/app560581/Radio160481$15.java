/*
 * Receives the result of a stream-info download for one item and passes it to
 * Radio160481.showTrackInfo; on error code -3 or -1 it keeps the returned HTML in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev531981.app560581;

final class Radio160481$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160481 this$0;
    final AudioItem val$item;

    Radio160481$15(Radio160481 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo shoutcast) {
        Radio160481.showTrackInfo(this$0, val$item, shoutcast);
    }

	@Override
	public final void onErrorHtml(String html, int code) {
        if (code == -3 || code == -1) {
        	this$0.lastBadHtml = html;
        }
	}
}
