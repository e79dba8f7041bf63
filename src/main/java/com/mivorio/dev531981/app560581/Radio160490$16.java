/*
 * Applies a finished track info lookup for one item to radio: closes dialog 3, drops the task and
 * item references, fills the track info fields from the item and result, resets the scroll, and
 * shows dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160490$16 implements TrackInfoListener {
    final Radio160490 radio;
    final AudioItem item;

    Radio160490$16(final Radio160490 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result gives empty strings, not nulls.
        if(result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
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
