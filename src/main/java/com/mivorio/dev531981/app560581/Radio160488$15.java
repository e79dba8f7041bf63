/*
 * Listens for stream info on one item: on success it shows the info, on codes -3 or -1 it keeps
 * the returned html in the owner's lastHtml, and it ignores any other code.
 */
package com.mivorio.dev531981.app560581;

final class Radio160488$15 implements StreamInfoTask.DownloadListener2 {
	final Radio160488 owner;
	final AudioItem item;

	Radio160488$15(Radio160488 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int http_status) {
		switch (http_status) {
			case -3:
			case -1:
				owner.lastHtml = html;
				break;
		}
	}
}
