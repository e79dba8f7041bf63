/*
 * Passes a resolved stream's info for one audio item to the radio's track-info display, and keeps
 * some failure messages for later.
 */
package com.mivorio.dev531981.app560581;

import com.mivorio.dev531981.app560581.StreamInfoTask.DownloadListener2;

final class StreamResolveListener implements DownloadListener2 {
	final Radio160505 radio;
	final AudioItem item;
	
	StreamResolveListener(Radio160505 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String msg, int code) {
		/*
		 * Keep the message for error codes -3 and -1
		 */
		switch (code) {
		// Other codes fall through silently, leaving lastBadHtml unchanged.
		case -3:
		case -1:
			radio.lastBadHtml = msg;
		}
	}

}
