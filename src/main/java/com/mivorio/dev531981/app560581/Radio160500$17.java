/*
 * Shows the track-info dialog for one audio item using only its title and description, leaving
 * artist, album, year and shoutcast blank. It removes dialog 3 first and sets showingTrackInfo
 * before showing dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160500$17
    implements Runnable
{

	final AudioItem audioItem;
	final Radio160500 outer;

	Radio160500$17(final Radio160500 _outer, final AudioItem _audioItem)
	{
		outer = _outer;
		audioItem = _audioItem;
	}

	@Override
	public final void run()
	{
	    outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.updateTrackInfoDisplay();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
