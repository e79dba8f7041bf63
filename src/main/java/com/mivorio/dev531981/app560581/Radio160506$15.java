/*
 * Passes stream info fetched for one audio item back to Radio160506, and on certain errors keeps
 * the error message for later.
 */
package com.mivorio.dev531981.app560581;

final class Radio160506$15
	implements StreamInfoTask.DownloadListener2
{
	
	Radio160506$15(Radio160506 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String errorMessage, int responseCode) {
		// Only response codes -3 and -1 store the message in lastBadHtml; other errors are
		// ignored.
		if(responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = errorMessage;
		}
	}
	
	final Radio160506 radio;
	final AudioItem item;

}
