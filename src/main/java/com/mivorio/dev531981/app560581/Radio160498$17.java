/*
 * Fills the same track fields as the track-info callback but with no lookup result: title and
 * description come from the item, artist, album, year and shoutcast are emptied, scroll is reset
 * and dialog 2 is shown.
 */
package com.mivorio.dev531981.app560581;

final class Radio160498$17 implements Runnable {
    final Radio160498 radio;
    final AudioItem item;

    Radio160498$17(Radio160498 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingInfoTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShown = true;
        radio.showDialog(2);
    }
}
