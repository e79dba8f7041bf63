/*
 * Runnable for one audio item that removes dialog 3 and ends radio's pending track info lookup. It
 * shows dialog 2 with only the item's title and description, leaves artist, album, year and
 * shoutcast blank, and starts at scroll position 0.
 */
package com.mivorio.dev531981.app560581;

final class Radio160511$17 implements Runnable {
	   final AudioItem item;
	   final Radio160511 radio;

     Radio160511$17(Radio160511 radio, AudioItem audioItem){
     	super();
     	item = audioItem;
     	this.radio = radio;
     }
     
	   	@Override
	   	public final void run() {
	        radio.removeDialog(3);
	        radio.trackInfoTask = null;
	        radio.pendingTrackInfoItem = null;
	        radio.trackInfoTitle = item.title;
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        	radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.trackInfoScrollY = 0;
	        radio.showingTrackInfo = true;
	        radio.showDialog(2);
	    }
}
