/*
 * Runnable that removes dialog 3 from the given Radio160494 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160494ErrorRunnable implements Runnable
{
	final Radio160494 radio;

	Radio160494ErrorRunnable(Radio160494 inRadio)
	{
		super();
		radio = inRadio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
