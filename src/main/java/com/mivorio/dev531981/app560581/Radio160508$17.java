/*
 * Runnable that shows dialog 2 for one captured item with only its title and description, setting
 * the same Radio160508 fields as Radio160508$16 does for a null TrackInfo: artist, album, year and
 * shoutcast are empty, the scroll is reset and showingTrackInfo is set.
 */
package com.mivorio.dev531981.app560581;

final class Radio160508$17 implements Runnable {
    final Radio160508 radio;
    final AudioItem item;

    Radio160508$17(Radio160508 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTrackTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);    }
}
