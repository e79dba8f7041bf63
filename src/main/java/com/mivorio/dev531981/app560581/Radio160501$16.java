/*
 * Handles the result of a track-info lookup for one AudioItem. It removes dialog 3, clears the
 * activity's pending task and item, and fills its track-info fields from the result, with blanks
 * for a null result. It then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev531981.app560581;

// Create an anonymous implementation of TrackInfoListener 
final class Radio160501$16 implements TrackInfoListener {
	final Radio160501 radio;
	final AudioItem item;
    Radio160501$16(Radio160501 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
    	radio.trackInfoTitle = item.title;

    	// A null result still opens the dialog, showing only the item's title and description.
    	if (result != null)
    	{
    		radio.trackInfoArtist = result.artist;
    		radio.trackInfoAlbum = result.album;
    		radio.trackInfoYear = result.year;
    	}
    	else
    	{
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
