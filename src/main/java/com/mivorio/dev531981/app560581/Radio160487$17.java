/*
 * Shows dialog 2 for the captured item with only its title and description, clearing the other
 * fields; unlike Radio160487$16, it calls access$5400 before the fields are set.
 */
package com.mivorio.dev531981.app560581;

final class Radio160487$17 implements Runnable {
	final Radio160487 radio;
	final AudioItem item;
	
	Radio160487$17(final Radio160487 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio160487.access$5200(radio);
		Radio160487.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio160487.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
