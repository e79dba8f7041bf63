/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160489$18 implements Runnable
{
	final Radio160489 radio;

	Radio160489$18(Radio160489 radio1) {
		radio = radio1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
