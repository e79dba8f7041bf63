/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description. All other
 * track-info fields are set blank, and here updatePlaybackUi runs before the fields are set.
 */
package com.mivorio.dev531981.app560581;

final class Radio160488$17 implements Runnable {
	final Radio160488 owner;
	final AudioItem item;

	Radio160488$17(Radio160488 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.updatePlaybackUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
