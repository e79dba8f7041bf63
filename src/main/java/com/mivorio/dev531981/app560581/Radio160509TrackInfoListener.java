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
        // Dialog 3 is removed and the old fields are cleared before the new values are filled in
        // and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, these fields are set to empty strings, so values from the
            // previous track are not shown.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoFields();
        // The flag is set before the views are updated and the dialog is shown, so both see the
        // completed fields.
        this.activity.trackInfoReady = true;
        this.activity.updateTrackInfoViews();
        this.activity.showDialog(2);
    }
}
