/*
 * Shows the track-info dialog with only the item's title and description. It closes dialog 3,
 * resets and prepares the view, leaves artist, album, year and shoutcast empty, refreshes and
 * opens dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160481$17 implements Runnable {
    final Radio160481 this$0;
    final AudioItem val$item;

    Radio160481$17(Radio160481 radio, AudioItem audioitem) {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
    	this$0.removeDialog(3);
    	this$0.resetTrackInfo();
        this$0.prepareTrackInfoView();
    	this$0.trackInfoTitle = val$item.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$item.description;
    	this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
    }
}
