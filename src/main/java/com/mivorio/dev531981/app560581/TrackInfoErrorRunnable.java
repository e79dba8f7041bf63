/*
 * Removes dialog 3 and shows a long toast that track info is unavailable, using the radio as
 * context.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio160505 radio;
	
	TrackInfoErrorRunnable(Radio160505 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
