/*
 * Receives stream-info download results for one audio item and passes loaded info to the outer
 * activity's track display.
 */
package com.mivorio.dev531981.app560581;

final class Radio160497$15 implements StreamInfoDownloader.DownloadListener2 {
	final Radio160497 outer;
	final AudioItem item;

	Radio160497$15(Radio160497 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String error, int status) {
		// Only statuses -3 and -1 keep the error text; other error statuses are ignored.
		if (status == -3 || status == -1) {
			outer.lastBadHtml = error;
		}
	}
}
