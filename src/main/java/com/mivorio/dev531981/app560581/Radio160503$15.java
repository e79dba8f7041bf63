/*
 * Forwards stream info for one audio item to Radio160503 to show, and stores the error text in
 * lastBadHtml when the error id is -3 or -1.
 */
package com.mivorio.dev531981.app560581;

final class Radio160503$15 implements StreamInfoTask.DownloadListener2 {

	final Radio160503 radio;
	final AudioItem item;

	Radio160503$15(Radio160503 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) { this.radio.showTrackInfo(this.item, info); }

	@Override
	public final void onError(String error, int id) {
		if( id== -3 || id == -1 ) {
			this.radio.lastBadHtml = error;
		}//_if
	}//onError
}//Radio160503$15
