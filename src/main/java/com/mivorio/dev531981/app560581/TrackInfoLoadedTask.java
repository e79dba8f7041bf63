/*
 * Handles the result of a track info lookup for one item. It resets the radio's track info fields,
 * fills the title and description from the item and the artist, album and year from the lookup,
 * then shows dialog 2. A null result leaves artist, album and year empty, and the shoutcast field
 * is always cleared.
 */
package com.mivorio.dev531981.app560581;

final class TrackInfoLoadedTask implements TrackInfoListener {
    
    private final Radio160482 radio;
    private final AudioItem item;
    
    TrackInfoLoadedTask(final Radio160482 radio, final AudioItem item) {
        super();
        
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dismiss the progress dialog
        radio.removeDialog(3);
        radio.clearTrackInfo();

        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoExtras();

        radio.showingTrackInfo = true;
        radio.showTrackInfo();
        // Show the track info dialog
        radio.showDialog(2);
    }
}
