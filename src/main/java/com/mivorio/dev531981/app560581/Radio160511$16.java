/*
 * Handles a track info result for one audio item: it removes dialog 3, clears radio's pending
 * lookup, sets the title and description from the item, and sets artist, album and year from the
 * result, or to empty strings when the result is null. It then clears shoutcast, resets the scroll
 * position to 0 and shows dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160511$16 implements TrackInfoListener {
	   final AudioItem item;
	   final Radio160511 radio;
	   
     Radio160511$16(Radio160511 radio, AudioItem audioItem){
     	super();
     	item = audioItem;
     	this.radio = radio;
     }
     
  	@Override
  	public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        if (info != null){
        	radio.trackInfoArtist = info.artist;
        	radio.trackInfoAlbum = info.album;
        	radio.trackInfoYear = info.year;
        }else{
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
    	radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
