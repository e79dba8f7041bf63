/*
 * Shows the track info dialog with only the item's own title and description, leaving artist,
 * album, year and the remaining fields empty.
 */
package com.mivorio.dev531981.app560581;

// runnable that shows the track info dialog with only the item's own details
final class Radio160492$17
        implements Runnable {

    Radio160492$17(Radio160492 radio160492, AudioItem audioitem) {
        owner = radio160492;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as the lookup callback
        // uses.
        owner.removeDialog(3);
        Radio160492.access$5200(owner);
        Radio160492.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio160492.access$5000(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    final Radio160492 owner;
    final AudioItem item;
}
