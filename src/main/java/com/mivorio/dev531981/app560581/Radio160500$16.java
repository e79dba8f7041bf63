/*
 * Fills the outer screen's track-info fields for one audio item once track info arrives, then
 * shows dialog 2 after removing dialog 3. Title and description come from the item.
 */
package com.mivorio.dev531981.app560581;

final class Radio160500$16
    implements TrackInfoCallback
{
	final Radio160500 outer;
	final AudioItem audioItem;
	
	Radio160500$16(final Radio160500 _outer, final AudioItem _audioItem)
	{
		outer = _outer;
		audioItem = _audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = audioItem.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.refreshTrackInfo();
		// Set before the display update so the redraw sees the info panel as showing.
		outer.showingTrackInfo = true;
		outer.updateTrackInfoDisplay();
		outer.showDialog(2);
	}
}
