/*
 * Fills the same track info fields as the TrackInfoListener callback without a lookup result. Only
 * title and description come from the AudioItem and every other field is empty, then dialog 3 is
 * removed and dialog 2 shown.
 */
package com.mivorio.dev531981.app560581;

final class Radio160499$17
    implements Runnable
{
    final Radio160499 radio;
    final AudioItem item;

    Radio160499$17(Radio160499 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
