/*
 * Handles a track-info result for the item by removing dialog 3 and clearing the radio's
 * track-info fields. It refills them from the item's title and description and, when present, the
 * info's artist, album and year, then refreshes and marks track info as showing. It updates the
 * now-playing UI and opens dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160491$16 implements TrackInfoListener {
    final Radio160491 radio;
    final AudioItem item;

    Radio160491$16(final Radio160491 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);

        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;

        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfo();

        radio.showingTrackInfo = true;

        radio.updateNowPlayingUi();

        radio.showDialog(2);
    }
}
