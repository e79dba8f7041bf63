/*
 * Fills the activity's track info fields for one item once its track info arrives, then shows
 * dialog 2. It first removes dialog 3 and clears the pending task and request references. A null
 * result leaves artist, album and year empty, so the dialog shows only the item's title and
 * description. The scroll position is reset to 0 so the dialog opens at the top.
 */
package com.mivorio.dev531981.app560581;

final class Radio160504$16 implements TrackInfoListener {
    final Radio160504 radio160504;
    final AudioItem item;

    Radio160504$16(Radio160504 radio, AudioItem audioItem) {
        radio160504 = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio160504.removeDialog(3);
        radio160504.trackInfoTask = null;
        radio160504.gettingTrackInfo = null;
        radio160504.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio160504.trackInfoArtist = trackinfo.artist;
            radio160504.trackInfoAlbum = trackinfo.album;
            radio160504.trackInfoYear = trackinfo.year;
        } else {
            radio160504.trackInfoArtist = "";
            radio160504.trackInfoAlbum = "";
            radio160504.trackInfoYear = "";
        }
        radio160504.trackInfoShoutcast = "";
        radio160504.trackInfoDescription = item.description;
        radio160504.trackInfoScrollY = 0;
        radio160504.showingTrackInfo = true;
        radio160504.showDialog(2);
    }
}
