/*
 * Shows the track-info dialog for one item using only its title and description, clears the
 * pending task and item, and resets artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev531981.app560581;

final class Radio160506$17
	implements Runnable
{
	
	Radio160506$17(Radio160506 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	final Radio160506 radio;
	final AudioItem item;

}
