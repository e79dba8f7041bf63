/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, clears the pending
 * task, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160481$16 implements TrackInfoListener {
    final Radio160481 this$0;
    final AudioItem val$item;

    Radio160481$16(Radio160481 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo TrackInfo) {
    	this$0.removeDialog(3);
    	this$0.trackInfoTask = null;
    	this$0.pendingTrackInfoItem = null;
    	this$0.trackInfoTitle = val$item.title;
        // A null result sets artist, album and year to empty strings so values from an earlier
        // track are not shown.
        if (TrackInfo != null) {
        	this$0.trackInfoArtist = TrackInfo.artist;
        	this$0.trackInfoAlbum = TrackInfo.album;
        	this$0.trackInfoYear = TrackInfo.year;
        }
        else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
		this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
    	this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
    }
}
