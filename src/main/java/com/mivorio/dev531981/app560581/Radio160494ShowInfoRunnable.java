/*
 * Runnable that removes dialog 3 from the activity, fills its track-info fields from one AudioItem
 * and shows dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160494ShowInfoRunnable implements Runnable
{
	final AudioItem item;

	Radio160494ShowInfoRunnable(Radio160494 inRadio, AudioItem inItem)
	{
		radio = inRadio;
		item = inItem;
	}

	final Radio160494 radio;

	@Override
	public void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Only the title and description come from the item; artist, album, year and shoutcast are
		// set to empty strings.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
