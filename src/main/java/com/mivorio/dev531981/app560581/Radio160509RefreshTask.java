package com.mivorio.dev531981.app560581;

final class Radio160509RefreshTask implements Runnable {
    final        Radio160509    activity;
    final        AudioItem      item;

    Radio160509RefreshTask(Radio160509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // The fields come only from the item, with the other values left empty. The views are
        // updated once they are filled.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoFields();
        this.activity.trackInfoReady = true;
        this.activity.updateTrackInfoViews();
        this.activity.showDialog(2);
    }
}
