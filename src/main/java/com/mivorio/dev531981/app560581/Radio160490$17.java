/*
 * Shows dialog 2 for one item using only its own title and description: after closing dialog 3 and
 * calling access$5200 and access$5400 on radio, it empties artist, album, year and shoutcast,
 * calls access$5000, and sets showingTrackInfo.
 */
package com.mivorio.dev531981.app560581;

final class Radio160490$17 implements Runnable {
    final Radio160490 radio;
    final AudioItem item;

    Radio160490$17(final Radio160490 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio160490.access$5200(radio);
        Radio160490.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio160490.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
