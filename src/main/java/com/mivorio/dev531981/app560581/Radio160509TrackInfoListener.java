/*
 * Handles a finished track-info lookup for one AudioItem. It copies the item's title and
 * description, plus any artist, album and year, onto the Radio160509 activity, then opens dialog
 * 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160509TrackInfoListener implements TrackInfoListener {
    final        Radio160509    activity;
    final        AudioItem      item;

    Radio160509TrackInfoListener(Radio160509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the finished lookup is cleared before the new values are filled in
        // and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are then set to empty
        // strings rather than left over from an earlier lookup.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scrolling restarts at the top for each new result.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
