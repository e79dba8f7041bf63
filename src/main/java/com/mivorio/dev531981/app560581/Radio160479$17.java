/*
 * Opens the track-info dialog for one AudioItem without any lookup result. It clears the pending
 * task and item, then fills the fields from the item alone before calling showDialog(2).
 */
package com.mivorio.dev531981.app560581;

final class Radio160479$17 implements Runnable {
    final Radio160479 radio;
    final AudioItem item;

    Radio160479$17(Radio160479 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingAudioItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and the shoutcast field are always blank on this path.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
