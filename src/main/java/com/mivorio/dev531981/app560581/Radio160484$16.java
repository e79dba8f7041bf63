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
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        // Old values are cleared first so nothing from a previous track carries over.
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // All fields are set before prepareTrackInfo and refreshTrackInfoDialog read them.
        this.radio.prepareTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoDialog();
        this.radio.showDialog(2);
    }

}
