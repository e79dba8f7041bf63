/*
 * Receives track info for one captured item, fills the Radio160508 track-info fields and shows
 * dialog 2. The title and description always come from the item, while artist, album and year come
 * from the info, or are empty strings when none arrived.
 */
package com.mivorio.dev531981.app560581;

final class Radio160508$16 implements TrackInfoListener {
    final Radio160508 radio;
    final AudioItem item;

    Radio160508$16(Radio160508 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 and clears the pending task and item first, whether or not any info
        // arrived.
        radio.removeDialog(3);
        radio.pendingTrackTask = null;
        radio.pendingTrackItem = null;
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
        // The shoutcast field is always cleared and the scroll position reset to 0, so nothing
        // from an earlier display carries over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
