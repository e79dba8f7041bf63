/*
 * Listener bound to one audio item that passes a stream info result to radio's showTrackInfo and,
 * for error codes -3 and -1, stores the returned HTML in radio's lastBadHtml.
 */
package com.mivorio.dev531981.app560581;

final class Radio160511$15 implements StreamInfoTask.DownloadListener2 {
	final AudioItem item;
	final Radio160511 radio;

    Radio160511$15(Radio160511 radio, AudioItem audioItem){
   	 	super();
   	 	item = audioItem;
   	 	this.radio = radio;
   }
   
	@Override
	public final void onStreamInfo(StreamInfo loadResult) {
    	radio.showTrackInfo(item, loadResult);
    }
    
    @Override
    public final void onError(String html, int error){
    	// keep the page only for these error codes
    	if (error == -3 || error == -1){
    		radio.lastBadHtml = html;
    	}
    }
}
