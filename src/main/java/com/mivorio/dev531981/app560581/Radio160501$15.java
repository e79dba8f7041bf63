/*
 * Receives stream info for one AudioItem and passes it to the Radio160501 activity for display. On
 * error, it keeps the returned HTML on the activity only for error codes -3 and -1.
 */
package com.mivorio.dev531981.app560581;

// Create an anonymous implementation of DownloadListener2
final class Radio160501$15 implements StreamInfoTask.DownloadListener2 {
	final Radio160501 radio;
	final AudioItem item;
    Radio160501$15(Radio160501 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
    	radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
    	// Other error codes are ignored and leave lastBadHtml unchanged.
    	if (errorCode == -3 || errorCode == -1)
    	{
    		radio.lastBadHtml = html;
    	}
    }
}
