/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev531981.app560581;

final class Radio160497$18 implements Runnable {
	final Radio160497 outer;

	Radio160497$18(Radio160497 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
