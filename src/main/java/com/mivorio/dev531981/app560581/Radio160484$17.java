/*
 * Shows track info for one AudioItem without a lookup, using only its title and description with
 * the other fields blank.
 */
package com.mivorio.dev531981.app560581;

final class Radio160484$17 implements Runnable {
    final Radio160484 radio;
    final AudioItem item;

    Radio160484$17(Radio160484 radio2, AudioItem item2) {
        this.radio = radio2;
        this.item = item2;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The old info is cleared and refreshed before the new values are written, and
        // prepareTrackInfo runs only after they are set.
        this.radio.clearTrackInfo();
        this.radio.refreshTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.prepareTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

}
