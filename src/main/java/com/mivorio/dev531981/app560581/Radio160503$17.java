package com.mivorio.dev531981.app560581;

final class Radio160503$17 implements Runnable {
	final Radio160503 radio;
	final AudioItem item;

	Radio160503$17(Radio160503 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Shows only the item's title and description, without looking up track info.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}//run
}//Radio160503$17
