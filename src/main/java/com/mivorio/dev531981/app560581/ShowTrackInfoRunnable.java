/*
 * Shows track info for an item using only its title and description: dialog 3 is removed, the
 * radio's track-info fields are reset and refreshed, then dialog 2 is shown.
 */
package com.mivorio.dev531981.app560581;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio160505 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio160505 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.clearTrackInfoCache();
		radio.prepareTrackInfoDialog();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
