package com.mivorio.dev531981.app560581;

/**
 * Used when no lookup is made, so every field apart from the title and description is cleared.
 */
final class TrackInfoShowTask implements Runnable {
    
    private final Radio160482 radio;
    private final AudioItem item;
    
    TrackInfoShowTask(final Radio160482 radio, final AudioItem item) {
        super();
        
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss the progress dialog
        radio.removeDialog(3);
        radio.clearTrackInfo();

        // Only the item's own title and description are available
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoExtras();

        // The flag is set before the dialog is shown, as in TrackInfoLoadedTask.
        radio.showingTrackInfo = true;
        radio.showTrackInfo();

        // Show the track info dialog
        radio.showDialog(2);
    }
}
