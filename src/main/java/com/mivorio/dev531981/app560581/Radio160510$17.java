/*
 * Runnable that rebuilds the activity's fine view and shows dialog 2 with only the item's title
 * and description; the other track fields are left empty.
 */
package com.mivorio.dev531981.app560581;

final class Radio160510$17
	implements Runnable {
	final AudioItem item;
	final Radio160510 outer;
	
	Radio160510$17(Radio160510 activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.removeFineView();
		outer.setFineView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are all assigned before setTrackInfo is called.
		outer.setTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
