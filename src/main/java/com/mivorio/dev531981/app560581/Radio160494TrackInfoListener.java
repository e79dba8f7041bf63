/*
 * Handles the result of a track-info lookup for one AudioItem. It closes dialog 3, clears the
 * pending task and item, copies the result into the activity's fields, and opens dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160494TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;

	Radio160494TrackInfoListener(Radio160494 inRadio, AudioItem inItem)
	{
		super();
		radio = inRadio;
		item = inItem;
	}

	final Radio160494 radio;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		// The finished fetch is cleared first, so a saved state does not start it again.
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty; the title
		// and description always come from the item.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position goes back to 0, so new content starts at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
