/*
 * Handles a finished track-info lookup for one AudioItem: it clears the pending task and item on
 * radio, dismisses dialog 3, fills the track fields from the item and the TrackInfo, and opens
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev531981.app560581;

final class Radio160495$16 implements TrackInfoListener {
    final Radio160495 radio;
    final AudioItem item;
	
    Radio160495$16(final Radio160495 _radio, final AudioItem _item) {
        radio = _radio;
        item = _item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        
        radio.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked rather than
        // left over from the previous track.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
