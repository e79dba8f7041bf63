/*
 * Handles the track-info lookup result for one AudioItem. It clears the pending task and item,
 * fills the radio's track-info fields from the item and the result, resets the scroll to 0, sets
 * showingTrackInfo and only then calls showDialog(2).
 */
package com.mivorio.dev531981.app560581;

final class Radio160479$16 implements TrackInfoListener {
    final Radio160479 radio;
    final AudioItem item;

    Radio160479$16(Radio160479 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track_info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingAudioItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (track_info != null) {
            this.radio.trackInfoArtist = track_info.artist;
            this.radio.trackInfoAlbum = track_info.album;
            this.radio.trackInfoYear = track_info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
