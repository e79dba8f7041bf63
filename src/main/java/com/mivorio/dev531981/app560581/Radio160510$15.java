/*
 * Stream-info callback for one audio item that passes results to the activity's track-info
 * display.
 */
package com.mivorio.dev531981.app560581;

final class Radio160510$15
	implements StreamInfoTask.DownloadListener2 {
	final AudioItem item;
	final Radio160510 outer;
	
	Radio160510$15(Radio160510 activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		outer.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message, stored as lastBadHtml; other codes are dropped.
		if (i == -3 || i == -1) {
			outer.lastBadHtml = s;
		}
	}
}
