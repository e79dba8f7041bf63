/*
 * Fills Radio160503's track-info fields from a lookup result for one item, using empty artist,
 * album and year when the result is null. It clears the pending task and item, removes dialog 3
 * and shows dialog 2 from the top.
 */
package com.mivorio.dev531981.app560581;

final class Radio160503$16 implements TrackInfoListener {

	final Radio160503 radio;
	final AudioItem item;

	Radio160503$16(Radio160503 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}//_if
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}//onTrackInfo
}//Radio160503$16
