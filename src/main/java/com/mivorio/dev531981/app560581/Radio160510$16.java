/*
 * Track-info callback for one audio item that clears the pending request, copies the result into
 * the activity's track-info fields, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160510$16
	implements TrackInfoListener {
	final AudioItem item;
	final Radio160510 outer;
	
	Radio160510$16(Radio160510 activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving the previous item's
		// values.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, and the scroll position is reset to the top.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
