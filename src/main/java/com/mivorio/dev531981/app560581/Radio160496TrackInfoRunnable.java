/*
 * Shows track info for one item from its title and description alone, setting the other track
 * fields empty and replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev531981.app560581;

/* package */ final class Radio160496TrackInfoRunnable implements Runnable {

	final Radio160496 owner;
	final AudioItem item;

	/* package */ Radio160496TrackInfoRunnable(Radio160496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike the listener, this refreshes transport state before showingTrackInfo becomes
		// true.
		owner.setMediaTransportEnabledState();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.createTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
} // end class Radio160496TrackInfoRunnable
