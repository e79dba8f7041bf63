package com.mivorio.dev531981.app560581;

// Create an anonymous implementation of Runnable that shows the track info already known
final class Radio160501$17 implements Runnable {
	final Radio160501 radio;
	final AudioItem item;
    Radio160501$17(Radio160501 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    /**
     * Shows only what the item already holds: title and description. All other fields are blanked.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
		radio.resetTrackInfoState();
		// Unlike the TrackInfoListener path, the dialog is prepared here before the fields are
		// set.
		radio.prepareTrackInfoDialog();

    	// Update the track info dialog to show the information we currently have on what's playing
    	radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();

        // Display the dialog with what information we have
        radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
