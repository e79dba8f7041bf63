/*
 * Fills the radio's track-info fields when track info arrives for one audio item, then refreshes
 * the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Radio160505 radio;
	final AudioItem item;
	
	TrackInfoDialogListener(Radio160505 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		
		radio.clearTrackInfoCache();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the title and description from the item and
		// empty artist, album and year.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
