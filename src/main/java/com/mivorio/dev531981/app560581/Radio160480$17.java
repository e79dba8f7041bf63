/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description filled, the
 * artist, album, year and shoutcast fields set to empty strings.
 */
package com.mivorio.dev531981.app560581;

final class Radio160480$17 implements Runnable
{
	final Radio160480 radio;
	final AudioItem item;

	Radio160480$17(Radio160480 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio160480.access$5200(radio);
		Radio160480.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio160480.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
