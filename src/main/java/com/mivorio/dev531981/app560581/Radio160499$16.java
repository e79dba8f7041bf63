/*
 * Handles a track info result for one AudioItem: it removes dialog 3, clears infoTask and
 * pendingItem, fills the track info fields on Radio160499, resets the scroll position and shows
 * dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160499$16
    implements TrackInfoListener
{
    final Radio160499 radio;
    final AudioItem item;

    Radio160499$16(Radio160499 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, while title and description always
        // come from the item.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
