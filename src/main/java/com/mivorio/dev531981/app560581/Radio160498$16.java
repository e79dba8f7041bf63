/*
 * Track-info callback bound to one AudioItem: it removes dialog 3, clears the pending task and
 * item, and takes title and description from the item. Artist, album and year come from trackInfo,
 * or are empty strings when it is null. It then resets scroll to 0, marks the info shown and shows
 * dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160498$16 implements TrackInfoListener {
    final Radio160498 radio;
    final AudioItem item;

    Radio160498$16(Radio160498 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.pendingInfoTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShown = true;
        radio.showDialog(2);
    }
}
