/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

/* package */ final class Radio160496InfoFailedRunnable implements Runnable {

	final Radio160496 owner;

	/* package */ Radio160496InfoFailedRunnable(Radio160496 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {	
		owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
} // end class Radio160496InfoFailedRunnable
