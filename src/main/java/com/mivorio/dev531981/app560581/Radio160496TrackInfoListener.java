/*
 * Fills the owner's track fields for one item from a track-info result, then builds the info view
 * and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev531981.app560581;

/* package */ final class Radio160496TrackInfoListener implements TrackInfoListener {

	final Radio160496 owner;
	final AudioItem item;

	/* package */ Radio160496TrackInfoListener(Radio160496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if(info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.createTrackInfoView();
		owner.showingTrackInfo = true;
		owner.setMediaTransportEnabledState();
		owner.showDialog(2);
	}
}
