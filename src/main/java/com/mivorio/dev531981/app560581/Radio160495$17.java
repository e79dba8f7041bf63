/*
 * Shows dialog 2 for one AudioItem with only its title and description, after dismissing dialog 3
 * and calling Radio160495.access$5200 and access$5400.
 */
package com.mivorio.dev531981.app560581;

final class Radio160495$17 implements Runnable {
    final Radio160495 radio;
    final AudioItem item;
	
    Radio160495$17(final Radio160495 _radio, final AudioItem _item) {
        radio = _radio;
        item = _item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio160495.access$5200(radio);
        Radio160495.access$5400(radio);
        
		radio.trackTitle = item.title;
		// Blanked so values from a previously shown track do not carry over into the dialog.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		Radio160495.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
