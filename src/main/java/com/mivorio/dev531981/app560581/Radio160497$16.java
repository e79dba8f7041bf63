/*
 * Fills the outer activity's track-info fields for one item from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160497$16 implements TrackInfoListener {
	final Radio160497 outer;
	final AudioItem item;

	Radio160497$16(Radio160497 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo tackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (tackInfo != null) {
			outer.trackInfoArtist = tackInfo.artist;
			outer.trackInfoAlbum = tackInfo.album;
			outer.trackInfoYear = tackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
