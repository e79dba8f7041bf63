/*
 * Ends a track-info lookup for one AudioItem: dismisses dialog 3, clears the pending task, fills
 * the radio's track-info fields from the result and shows dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160484$16 implements TrackInfoListener {
    final Radio160484 radio;
    final AudioItem item;

    Radio160484$16(Radio160484 radio2, AudioItem item2) {
        this.radio = radio2;
        this.item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(3);
        // The lookup is over, so its task and pending item are cleared.
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // With no result, artist, album and year are set to empty strings so values from an
        // earlier track do not remain.
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared and the scroll position reset to the top before
        // the dialog opens.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built in track-info mode.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
