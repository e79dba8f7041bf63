package com.mivorio.dev531981.app560581;

final class Radio160506$15
	implements Scraper.ResultListener
{
	
	Radio160506$15(Radio160506 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		Radio160506.showTrackInfo(radio, item, streamInfo);
	}
	
	@Override
	public final void onError(String errorMessage, int responseCode) {
		// Only response codes -3 and -1 keep the message in lastBadHtml; other errors are dropped.
		if(responseCode == -3 || responseCode == -1) {
			radio.lastBadHtml = errorMessage;
		}
	}
	
	final Radio160506 radio;
	final AudioItem item;

}
