/*
 * Handles a track-info result for the captured item: it removes dialog 3, fills the activity's
 * trackInfo fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160487$16 implements TrackInfoListener {
    final  Radio160487 radio;
    final AudioItem item;
    
    Radio160487$16(final Radio160487 this$0, final AudioItem item) {
        super();
        this.radio = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio160487.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path always clears the Shoutcast field and takes the description from the item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio160487.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio160487.access$5400(radio);
        radio.showDialog(2);
    }
}
