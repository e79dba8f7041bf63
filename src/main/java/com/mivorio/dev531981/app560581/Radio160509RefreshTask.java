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
        // The views are updated right after clearing, before the fields below are filled. The
        // fields then come only from the item, with the other values left empty.
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoFields();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
