/*
 * Receives StreamInfoTask results for one AudioItem: it passes the stream info and that item to
 * Radio160495.access$3100, and keeps the page HTML in lastBadHtml when the status is -3 or -1.
 */
package com.mivorio.dev531981.app560581;

final class Radio160495$15 implements StreamInfoTask.DownloadListener2 {
    final Radio160495 radio;
    final AudioItem item;
    
	Radio160495$15(final Radio160495 _radio, final AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo result) {
        Radio160495.access$3100(radio, item, result);
	}

	@Override
	public final void onStreamStatus(final String streamHtml, final int status) {
		if (status == -3 || status == -1) {
			radio.lastBadHtml = streamHtml;
		}
	}
}
