/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and shoutcast left blank.
 */
package com.mivorio.dev531981.app560581;

final class Radio160497$17 implements Runnable {
	final Radio160497 outer;
	final AudioItem item;

	Radio160497$17(Radio160497 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Unlike the TrackInfo listener, this prepares the dialog before the fields are filled.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
