/*
 * Shows dialog 2 with only the item's title and description: it removes dialog 3, empties artist,
 * album, year and the shoutcast field, then sets showingTrackInfo. The three static helper calls
 * on the activity come before the fields are set and before the flag and dialog are updated.
 */
package com.mivorio.dev531981.app560581;

final class Radio160504$17 implements Runnable {
    final Radio160504 radio160504;
    final AudioItem item;

    Radio160504$17(Radio160504 radio, AudioItem audioItem) {
        radio160504 = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio160504.removeDialog(3);
        Radio160504.access$5200(radio160504);
        Radio160504.access$5400(radio160504);
        radio160504.trackInfoTitle = item.title;
        radio160504.trackInfoArtist = "";
        radio160504.trackInfoAlbum = "";
        radio160504.trackInfoYear = "";
        radio160504.trackInfoShoutcast = "";
        radio160504.trackInfoDescription = item.description;
        Radio160504.access$5000(radio160504);
        radio160504.showingTrackInfo = true;
        radio160504.showDialog(2);
    }
}
