/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev531981.app560581;

final class Radio160488$18 implements Runnable {
	final Radio160488 owner;

	Radio160488$18(Radio160488 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}

}
