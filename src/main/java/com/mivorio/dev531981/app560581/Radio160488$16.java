/*
 * Closes dialog 3 and fills the owner's track-info fields, then shows dialog 2. The title and
 * description always come from the item.
 */
package com.mivorio.dev531981.app560581;

final class Radio160488$16 implements TrackInfoListener {
	final Radio160488 owner;
	final AudioItem item;

	Radio160488$16(Radio160488 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		// With null info, artist, album and year are blanked rather than left holding values from
		// an earlier track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updatePlaybackUi();
		owner.showDialog(2);
	}

}
