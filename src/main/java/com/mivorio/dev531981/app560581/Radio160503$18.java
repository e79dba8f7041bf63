/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, without changing
 * any track-info fields.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160503$18 implements Runnable {
	final Radio160503 radio;

	Radio160503$18(Radio160503 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}//run
}//Radio160503$18
