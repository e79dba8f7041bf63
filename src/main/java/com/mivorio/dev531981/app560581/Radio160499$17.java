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
        Radio160499.access$5200(radio);
        Radio160499.access$5400(radio);
        // The title and description come from the item. The other fields are blanked so values
        // from an earlier track are not shown.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio160499.access$5000(radio);
        // Set before showDialog(2), as in the listener that has track info.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
