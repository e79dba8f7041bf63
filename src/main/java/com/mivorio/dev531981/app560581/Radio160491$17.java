/*
 * Shows the item as track info with only its title and description. It removes dialog 3, resets
 * the fields, updates the now-playing UI and blanks the artist, album, year and shoutcast fields.
 * It then refreshes, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160491$17 implements Runnable {
    final Radio160491 radio;
    final AudioItem item;

    Radio160491$17(final Radio160491 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.resetTrackInfo();

        radio.updateNowPlayingUi();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
