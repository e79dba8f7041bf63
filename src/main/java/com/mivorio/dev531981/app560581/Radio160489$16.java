/*
 * Called when track info arrives. It closes dialog 3, clears the pending task and item, copies the
 * title, description and any artist, album and year into the radio's fields, resets the scroll
 * position and shows dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160489$16 implements TrackInfoListener
{
	final Radio160489 radio;
	final AudioItem item;

	Radio160489$16(Radio160489 radio1, AudioItem item1) {
		radio = radio1;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.pendingInfoTask = null;
		radio.pendingItem = null;

		radio.trackTitle = item.title;
		// With no info, artist, album and year are set to blank strings, so dialog 2 never sees
		// values left from a previous track.
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
