/*
 * Receives a track info lookup result and fills the owner's track info fields for display, using
 * empty strings when no result came back.
 */
package com.mivorio.dev531981.app560581;

// anonymous class for callback when track info has been got
final class Radio160492$16
        implements TrackInfoListener {

    Radio160492$16(Radio160492 radio160492, AudioItem audioitem) {
        owner = radio160492;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed, and the task and pending item are cleared, so that no lookup is
        // left marked as running once the result is handled.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset so the info dialog for this item opens at its top.
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    final Radio160492 owner;
    final AudioItem item;
}
