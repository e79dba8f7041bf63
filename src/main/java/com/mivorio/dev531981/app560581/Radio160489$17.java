/*
 * Fallback that closes dialog 3 and shows dialog 2 using only the item's title and description,
 * with artist, album, year and shoutcast blanked.
 */
package com.mivorio.dev531981.app560581;

final class Radio160489$17 implements Runnable
{
	final Radio160489 radio;
	final AudioItem item;

	Radio160489$17(Radio160489 radio1, AudioItem item1) {
		radio = radio1;
		item = item1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio160489.access$5200(radio);
		Radio160489.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio160489.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
